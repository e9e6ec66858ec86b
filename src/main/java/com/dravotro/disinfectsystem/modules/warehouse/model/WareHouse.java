/*
 * Holds a warehouse id and name. Equality and hash use the id only, so a warehouse built from just
 * an id matches a full one in lists and sets.
 */
package com.dravotro.disinfectsystem.modules.warehouse.model;

/**
 * 仓库；两个仓库的id相同即视为同一个仓库
 */
public class WareHouse {
	private Long id;
	private String name;

	public WareHouse() {
	}

	/**
	 * Builds an id-only warehouse that works as a lookup key for contains or indexOf.
	 */
	public WareHouse(Long id) {
		this.id = id;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof WareHouse)) {
			return false;
		}
		WareHouse other = (WareHouse) o;
		// Two warehouses with null ids count as equal; the name is never compared.
		return id == null ? other.id == null : id.equals(other.id);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}
