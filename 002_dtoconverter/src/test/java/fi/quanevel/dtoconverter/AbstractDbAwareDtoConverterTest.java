/*
 * Base for converter tests that run against a real database through Hibernate. Once per class, a
 * session factory is built for the four annotated entity classes and the schema update script is
 * applied. Before each test a new session and transaction are opened and handed to the converter,
 * and a customer, its address and an order are persisted. After each test the transaction is
 * rolled back, so no test data survives. Time spent in Hibernate is summed in a static counter and
 * subtracted from the total runtime printed after the class.
 */
package fi.quanevel.dtoconverter;

import fi.quanevel.dtoconverter.annotation.DtoConversionAnnotationUtil;
import fi.quanevel.dtoconverter.data.domain.ContactAddress;
import fi.quanevel.dtoconverter.data.domain.Customer;
import fi.quanevel.dtoconverter.data.domain.Order;
import fi.quanevel.dtoconverter.data.domain.OrderItem;
import fi.quanevel.dtoconverter.mapper.implementations.PersistenceEntityDtoConverterMapper;
import fi.quanevel.dtoconverter.mock.SessionAware;

import java.sql.Connection;
import java.sql.SQLException;

import org.hibernate.HibernateException;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.service.ServiceRegistry;
import org.hibernate.service.ServiceRegistryBuilder;
import org.hibernate.service.jdbc.connections.spi.ConnectionProvider;
import org.hibernate.tool.hbm2ddl.DatabaseMetadata;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

public abstract class AbstractDbAwareDtoConverterTest extends AbstractWithHibernateTest {
    public AbstractDbAwareDtoConverterTest(final ImplementationType testedConverter) {
        super(testedConverter);
    }
    private static SessionFactory sessionFactory;
    /**
     * Milliseconds of Hibernate work summed over every test of the class; static so it accumulates
     * across test instances and can be read in the after-class report.
     */
    protected static long hibernatePart = 0;
    protected Session session;
    protected Order testOrder;
    protected Customer testCustomer;
    protected Transaction tx;
    /**@see fi.quanevel.dtoconverter.AbstractDtoConverterTest#handleBefore()
     */
    @Override
    protected void handleBefore() {
        final long beforeHibernate = System.currentTimeMillis();

        // A fresh session for each test; it is given to the converter right below, and the
        // transaction begun here is rolled back in after().
        session = sessionFactory.openSession();
        tx = session.beginTransaction();
        ((SessionAware) converter).setSession(session);

        testCustomer = createCustomer();
        testCustomer.setAdditionalInfo("PersistedEntity");
        // The contact address is persisted before the customer that refers to it.
        session.persist(testCustomer.getContactAddress());
        session.persist(testCustomer);
        testOrder = createOrder(testCustomer);
        session.persist(testOrder);
        // Only the persistence setup is counted as Hibernate time, not the rest of the test.
        hibernatePart += System.currentTimeMillis() - beforeHibernate;
    }

    @BeforeClass
    public static void beforeClassForHibernate() throws SQLException, InterruptedException {
        final Configuration config    = new Configuration()
                .addAnnotatedClass(Customer.class)
                .addAnnotatedClass(ContactAddress.class)
                .addAnnotatedClass(Order.class)
                .addAnnotatedClass(OrderItem.class)
                .configure();
        final ServiceRegistry serviceRegistry = new ServiceRegistryBuilder().applySettings(config.getProperties())
                .buildServiceRegistry();
        sessionFactory = config.buildSessionFactory(serviceRegistry);
        Session session;
        try {
            // getCurrentSession throws HibernateException when no current-session context is
            // configured; a plain session is opened instead.
            session = sessionFactory.getCurrentSession();
        } catch (HibernateException e) {
            session = sessionFactory.openSession();
        }
        final Transaction tx = session.beginTransaction();
        final Dialect dialect = Dialect.getDialect(config.getProperties());
        final ConnectionProvider cp = ((SessionFactoryImplementor) sessionFactory).getConnectionProvider();
        final Connection connection = cp.getConnection();
        final DatabaseMetadata meta = new DatabaseMetadata(connection, dialect);
        // Compares the mapped entities with the live database metadata and runs each generated DDL
        // statement, so the tables match the mappings before any test runs.
        for (final String sqlUpdate : config.generateSchemaUpdateScript(dialect, meta)) {
            final SQLQuery q = session.createSQLQuery(sqlUpdate);
            q.executeUpdate();
        }
        // The raw connection taken from the provider is handed back before the commit.
        cp.closeConnection(connection);
        tx.commit();
        session.close();
        // The timed runtime starts only after the schema work, so initialization is left out of
        // the total.
        beforeClz = System.currentTimeMillis();
    }

    @AfterClass
    public static void afterClassForHibernate() {
        final long after = System.currentTimeMillis();
        final long total = after - beforeClz;

        final long hibernate = hibernatePart + PersistenceEntityDtoConverterMapper.persistenceRuntime;

        System.out.println("The actual runtime without initialization was: " + total / 1000. + " s");
        System.out.println("  of which Hibernate took: " + hibernate / 1000. + " s");
        System.out.println("  and other time consuming tasks took: " + otherTimeConsumingTasks / 1000. + " s");
        // Example: a total of 10 s with 3 s of Hibernate and 1 s of other tasks prints a corrected
        // runtime of 6 s.
        System.out.println("  the corrected runtime being: " + ((total - hibernate - otherTimeConsumingTasks) / 1000.) + " s");

        System.out.println("DtoConversionAnnotationUtil performed search for @DtoConversion annotation: "
            + DtoConversionAnnotationUtil.findCounter + " times.");
    }


    /**
     * @see fi.quanevel.dtoconverter.AbstractDtoConverterTest#after()
     */
    @Override
    @After
    public void after() {
        super.after();
        // Rolling back undoes everything persisted in handleBefore and during the test, so each
        // test starts from the bare schema.
        tx.rollback();
        session.close();
    }


    protected OrderItem createPersistedTestOrderItem(final String name, final Integer amount, final Long id) {
        final long beforeHibernate = System.currentTimeMillis();
        final OrderItem i = createTestOrderItem(testOrder, name, amount, id);
        session.persist(i);
        // The item is also added to the order's in-memory list, so the converter sees it without
        // the order being reloaded.
        testOrder.getOrderItems().add(i);
        hibernatePart += System.currentTimeMillis() - beforeHibernate;
        return i;
    }
}
