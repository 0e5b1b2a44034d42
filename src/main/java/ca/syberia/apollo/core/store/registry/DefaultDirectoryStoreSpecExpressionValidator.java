/*
 * Validates directory store expressions, returning an empty string on success and an error message
 * otherwise. The syntax check rejects only null or blank input. The full check also requires the
 * path to be absolute, to exist and to be a directory, and reports the first condition that fails.
 */
package ca.syberia.apollo.core.store.registry;

import java.io.File;

public class DefaultDirectoryStoreSpecExpressionValidator implements StoreSpecificationValidator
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
        // Whitespace-only text counts as empty, so "  " fails here while " /x" passes.
        if( expression == null || expression.trim().length() == 0 )
            return "An empty expression is invalid";
        else
            return "";
    }

    public static String isFullyValidExpression( String expression )
    {
        String syntaxValidationResult = isValidExpression( expression );

        if( syntaxValidationResult.length() > 0 )
        {
            return syntaxValidationResult;
        }

        // Expression is valid and specifies a StoreDirectory
        File file = new File( expression );
        // Checks run in the order absolute, exists, directory, so a relative path like "data" is
        // rejected before its existence is ever tested.
        if( ! file.isAbsolute() )
        {
            return "An absolute path to the directory must be provided.";
        }
        else if( ! file.exists() )
        {
            return "The specified directory does not exist.";
        }
        else if( ! file.isDirectory() )
        {
            return "A directory name must be provided, not a file name.";
        }
 
        return "";
    }
}
