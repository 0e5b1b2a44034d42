/*
 * Builds a user named "factory" that holds a FactoryRole from construction.
 */
package ca.syberia.web;

import ca.syberia.web.security.User;

public class FactoryUser extends User {

   public FactoryUser() {
      super("factory");

      addRole(new FactoryRole());
   }
}
