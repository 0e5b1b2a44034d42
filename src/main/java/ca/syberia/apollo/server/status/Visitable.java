/*
 * Lets an object pass itself to a ProjectStatusVisitor through accept.
 */
package ca.syberia.apollo.server.status;

public interface Visitable {
  void accept(ProjectStatusVisitor projectStatusVisitor);


}
