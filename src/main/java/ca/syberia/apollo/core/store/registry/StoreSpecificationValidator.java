package ca.syberia.apollo.core.store.registry;

/**
 * Both checks return null when the expression passes, and a non-null string when it fails.
 */
public interface StoreSpecificationValidator
{
    /**
     * @return Null if valid.
     */
    String isValidSyntax(final String expression);

    /**
     * @return Null if valid.
     */
    String isFullyValid(final String query);
}
