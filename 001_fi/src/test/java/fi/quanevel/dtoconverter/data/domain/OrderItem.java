/*
 * JPA test entity of an item of an order, with an id, an amount, a name and the order it belongs
 * to.
 */
package fi.quanevel.dtoconverter.data.domain;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/** Test entity: item of an order. */
@Entity
@Table(name = "order_item")
public class OrderItem {
	@Id
	private Long id;
	private Integer amount;
	private String name;
	@ManyToOne
	private Order order;

	/**
	 * No-argument constructor, which JPA requires of an entity.
	 */
	public OrderItem() {
	}

	/**
	 * Sets all four fields at once.
	 */
	public OrderItem(Long id, Integer amount, String name, Order order) {
		this.id = id;
		this.amount = amount;
		this.name = name;
		this.order = order;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Integer getAmount() {
		return amount;
	}

	public void setAmount(Integer amount) {
		this.amount = amount;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The order has a setter but no getter, so this back-reference can be written but not read
	 * through an accessor.
	 */
	public void setOrder(Order order) {
		this.order = order;
	}
}
