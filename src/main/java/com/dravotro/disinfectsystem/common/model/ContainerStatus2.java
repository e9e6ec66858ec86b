package com.dravotro.disinfectsystem.common.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A basket with the tousse instances in it. tousseInstances is never null on a new object; its
 * getter returns the held list itself, so callers add entries to it directly.
 */
public class ContainerStatus2 {
	private Container container;
	private List<TousseInstance> tousseInstances = new ArrayList<TousseInstance>();

	public Container getContainer() {
		return container;
	}

	public void setContainer(Container container) {
		this.container = container;
	}

	public List<TousseInstance> getTousseInstances() {
		return tousseInstances;
	}

	public void setTousseInstances(List<TousseInstance> tousseInstances) {
		this.tousseInstances = tousseInstances;
	}
}
