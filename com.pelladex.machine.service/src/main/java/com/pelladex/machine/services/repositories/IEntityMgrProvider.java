/*
 * Declares no members; ARepository keeps an instance of it for its subclasses.
 */
package com.pelladex.machine.services.repositories;

public interface IEntityMgrProvider {

}
