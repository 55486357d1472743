/*
 * Abstract base for repositories, holding the IEntityMgrProvider passed in for subclasses to use.
 */
package com.pelladex.machine.services.repositories;

public abstract class ARepository {

	protected final IEntityMgrProvider provider;
	
	public ARepository(IEntityMgrProvider provider) {
		this.provider = provider;
	}
	
	
}
