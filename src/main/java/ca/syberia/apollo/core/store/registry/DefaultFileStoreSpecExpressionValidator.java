/*
 * Validates file store expressions under the same rule that an empty string means valid. Syntax
 * validation rejects only null or blank text. Full validation also requires an absolute path to an
 * existing regular file whose name ends in ".store", and reports the first failed condition.
 */
package ca.syberia.apollo.core.store.registry;

import java.io.File;

public class DefaultFileStoreSpecExpressionValidator implements StoreSpecificationValidator
{
    public String isValidSyntax( String expression )
    {
        return isValidExpression( expression );
    }

    public String isFullyValid( String expression )
    {
        return isFullyValidExpression( expression );
    }

    public static String isValidExpression( String expression )
    {
        if( expression == null || expression.trim().length() == 0 )
        {
            return "An empty expression is invalid";
        }

        return "";
    }
       
    public static String isFullyValidExpression( String expression )
    {
        // This repeats the blank check inline instead of calling isValidExpression, so both places
        // must change together if the empty rule changes.
        if( expression == null || expression.trim().length() == 0 )
        {
            return "An empty expression is invalid";
        }
        else
        {
            // Expression is non-empty; check that it names an existing store file
            File file = new File( expression );

            if( ! file.isAbsolute() )
            {
                return "An absolute path to the file must be provided.";
            }
            else if( ! file.exists() )
            {
                return "The specified file does not exist.";
            }
            else if( ! file.isFile() )
            {
                return "A filename must be provided, not a directory name.";
            }
            else if( ! file.getName().endsWith( ".store" ) )
            {
                return "The specified file does not have a .store extension";
            }

            return "";
        }
    }
}
