/*
 * Turns a type and expression, or an open local store, into a FileStoreSpecification, and returns
 * null for any other type or any non-local store. isValidSpecification applies only the syntax
 * check for the file type and reports any other type as invalid.
 */
package ca.syberia.apollo.core.store.registry;

import ca.syberia.field.NmxField;
import ca.syberia.store.LocalRetrievalStore;
import ca.syberia.store.RetrievalStore;

import java.io.File;
import java.util.Date;

public class FileStoreSpecificationFactory implements StoreSpecificationFactory
{
    public StoreSpecification load( NmxField specificationType, String expression )
    {
        return load( specificationType, expression, new Date() );
    }
    
    public StoreSpecification load( NmxField specificationType, String expression, Date date )
    {
        // equals is called on specificationType, so a null type throws a NullPointerException.
        if( specificationType.equals( FileStoreSpecification.TYPE ) )
        {
            return new FileStoreSpecification( expression, date );
        }
        else
            return null;
    }

    
    public StoreSpecification load( RetrievalStore store )  
    {
        if( store.isLocal() )
        {
            LocalRetrievalStore localStore = (LocalRetrievalStore) store;
            // The expression joins the store directory and file prefix; if no file has exactly
            // that path, FileStoreSpecification resolves it through its prefix search.
            return new FileStoreSpecification( localStore.getStoreDirectory()+File.separatorChar+localStore.getFilePrefix() );
        }
        else
            return null;
    }
    
    public String isValidSpecification( NmxField specificationType, String expression )
    {
        if( specificationType.equals( FileStoreSpecification.TYPE ) )
        {
            return DefaultFileStoreSpecExpressionValidator.isValidExpression( expression );
        }
        else
            return "Invalid store specification type -- " + specificationType;
    }
}
