/*
 * Stress-tests a single shared converter used from many threads at once. Each test submits one
 * Callable many times to a thread pool, shuts the pool down, polls until no thread is active, then
 * checks every Future's result. The JUnit timeouts bound the whole run, including the waiting.
 */
package fi.quanevel.dtoconverter;

import fi.quanevel.dtoconverter.data.domain.Order;
import fi.quanevel.dtoconverter.data.dto.OrderDeliverDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;

public class TestConcurrent extends AbstractDtoConverterTest {

	public TestConcurrent(ImplementationType type) {
		super(type);
	}

	@Test(timeout=5000)
	public void testConcurrent() throws InterruptedException, ExecutionException {
		Order testOrder = createOrder(createCustomer());
		final List<Order> orders = new ArrayList<Order>();
		// Only the first order has a customer; the other fifty are built with null, so the null
		// path runs alongside the populated one.
		orders.add(testOrder);
		for (int i = 0; i < 50; ++i) {
			orders.add(createOrder(null));
		}
		Callable<List<OrderDeliverDto>> testable = new Callable<List<OrderDeliverDto>>() {
			@Override
			public List<OrderDeliverDto> call() throws Exception {
				return converter.convert(orders, new ArrayList<OrderDeliverDto>(), OrderDeliverDto.class);
			}
		};
        BlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<Runnable>(1000, true);
        // Core size 100 with a queue of 1000: all 1000 submissions past the first hundred threads
        // fit in the queue, so none is rejected.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(100, 1000, 500, TimeUnit.MILLISECONDS, workQueue);
		List<Future<List<OrderDeliverDto>>> futures = new ArrayList<Future<List<OrderDeliverDto>>>();
		for (int i = 0; i < 1000; ++i) {
			futures.add(executor.submit(testable));
		}
		executor.shutdown();
		// getActiveCount is an estimate; future.get below still blocks until each task has
		// finished.
		while (executor.getActiveCount() > 0) {
			Thread.sleep(10);
		}
		for (Future<List<OrderDeliverDto>> future : futures) {
			List<OrderDeliverDto> dtos = future.get();
			// 51 = the one order with a customer plus the fifty added in the loop.
			Assert.assertEquals(dtos.size(), 51);
			// Index 0 is testOrder, the only order with a customer; the expected id is the one
			// createCustomer sets.
			Assert.assertEquals(dtos.get(0).getCustomerId(), new Long(24));
		}
		
	}
	
	
	@Test(timeout=500)
	public void testConcurrent2() throws InterruptedException, ExecutionException {
		final Order testOrder = createOrder(createCustomer());
		Callable<OrderDeliverDto> testable = new Callable<OrderDeliverDto>() {
			@Override
			public OrderDeliverDto call() throws Exception {
				// A Locale is passed as an extra conversion argument on every call.
				return converter.convert(testOrder, new OrderDeliverDto(), new Locale("fi"));
			}
		};

        BlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<Runnable>(2000, true);
        // Same shape as above at twice the size: 2000 tasks, queue capacity 2000, under a tighter
        // timeout.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(100, 2000, 100, TimeUnit.MILLISECONDS, workQueue);
		List<Future<OrderDeliverDto>> futures = new ArrayList<Future<OrderDeliverDto>>();
		for (int i = 0; i < 2000; ++i) {
			futures.add(executor.submit(testable));
		}
		executor.shutdown();
		while (executor.getActiveCount() > 0) {
			Thread.sleep(10);
		}
		for (Future<OrderDeliverDto> future : futures) {
			OrderDeliverDto dto = future.get();
			Assert.assertEquals(new Long(24), dto.getCustomerId());
			Assert.assertEquals("DELIVERED", dto.getState());
		}
		
	}
	
}
