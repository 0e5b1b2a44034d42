/*
 * Defines the role named "nmxFactory" and grants it every permission from
 * Permission.getAllInstances() and from getHiddenInstances(). Both sets are read once, when the
 * role is constructed.
 */
package ca.syberia.web;

import ca.syberia.web.security.Permission;
import ca.syberia.web.security.Role;

import java.util.Iterator;

public class FactoryRole extends Role {
	
	public FactoryRole() {
		super("nmxFactory");
		
		Iterator permissions = Permission.getAllInstances().iterator();
		while (permissions.hasNext()) {
			addPermission((Permission) permissions.next());
		}

		permissions = Permission.getHiddenInstances().iterator();
		while (permissions.hasNext()) {
			addPermission((Permission) permissions.next());
		}		
	}
	
}
