/*
 * Holds a specification's expression, fixed and syntax-checked at construction, and a date that
 * touch() resets to now. Equality and hashing use only type and expression, so touching a
 * specification never changes which specifications it equals.
 */
package ca.syberia.apollo.core.store.registry;

import ca.syberia.rdf.SchemaFinder;

import java.util.Date;

public abstract class AbstractStoreSpecification implements StoreSpecification
{
    private final String m_expression;
    private Date m_date;

    protected AbstractStoreSpecification(String expression, Date date, StoreSpecificationValidator expressionValidator)
    {
        m_expression = expression;
        m_date = date;

        // The validator returns a message; any non-empty result is thrown as the exception text
        // after both fields are assigned.
        String validationResult = expressionValidator.isValidSyntax(expression);
        if (validationResult.length()>0)
            throw new IllegalArgumentException(validationResult);
    }

    @Override
    public final String getExpression()
    {
        return m_expression;
    }

    @Override
    public final Date getDate()
    {
        return m_date;
    }

    @Override
    public final void touch()
    {
        m_date = new Date();
    }

    @Override
    public String toString()
    {
        return SchemaFinder.get().getLabel(getType()) + ':' + getExpression();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof StoreSpecification)
        {
            StoreSpecification that = (StoreSpecification)obj;
            return that.getType().equals(getType()) && that.getExpression().equals(getExpression());
        }
        else
        {
            return false;
        }
    }

    @Override
    public int getIdentityHashCode()
    {
        // The identity hash of this object, which is not tied to the type and expression that
        // hashCode uses.
        return System.identityHashCode(this);
    }

    @Override
    public int hashCode()
    {
        // Combines the expression hash with the type's number; equal specifications share both, so
        // they share this hash.
        return (int) (getExpression().hashCode()*getType().getNumber());
    }
}
