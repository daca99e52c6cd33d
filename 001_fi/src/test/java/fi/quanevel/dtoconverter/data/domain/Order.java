/*
 * JPA test entity of an order, stored in the orders table, with a state, a description, delivery
 * and creation times, its customer and its items. Dtos read its own properties directly and reach
 * customer and address values by dotted paths that start at its customer field.
 */
package fi.quanevel.dtoconverter.data.domain;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.joda.time.DateTime;

/** Test entity: order of a customer. */
@Entity
@Table(name = "orders")
public class Order {
	/**
	 * Order states. Dtos may hold a state as this enum, as CustomerResultsDto does, or as a
	 * String, as OrderDeliverDto does.
	 */
	public static enum State {
		ORDERED, HANDLED, DELIVERED
	}

	@Id
	private Long id;
	private State state;
	private String description;
	@Column(length = 1024)
	private DateTime deliveredAt;
	/**
	 * Each new order gets the current time as its creation time, so createdAt is null only if it
	 * is set to null.
	 */
	@Column(length = 1024)
	private DateTime createdAt = new DateTime();
	@ManyToOne
	private Customer customer;
	/**
	 * Inverse side of OrderItem.order. Unlike the other collections of these entities, this one
	 * has a setter, so it can be replaced whole.
	 */
	@OneToMany(mappedBy = "order")
	private Set<OrderItem> orderItems = new HashSet<OrderItem>();

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public DateTime getDeliveredAt() {
		return deliveredAt;
	}

	public void setDeliveredAt(DateTime deliveredAt) {
		this.deliveredAt = deliveredAt;
	}

	public DateTime getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(DateTime createdAt) {
		this.createdAt = createdAt;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Set<OrderItem> getOrderItems() {
		return orderItems;
	}

	public void setOrderItems(Set<OrderItem> orderItems) {
		this.orderItems = orderItems;
	}
}
