/*
 * Converts RDF between serializations: binary brdf or turtle in, and brdf, turtle or dot out. main
 * parses options, checks the formats and expands a -d directory or a comma list into single files.
 * For each file the static convert opens the streams and builds an instance. The instance's
 * convert0 calls convert, which reads a TriplesBundle, optionally lists untokenized strings, drops
 * triples whose predicate is not selected and hands the rest to the writer. convert0 then writes
 * the bytes, prints size statistics and closes the streams.
 */
package ca.syberia.rdf;

import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class RdfConverter
{
  /** Known prefixes, so RdfConverter can be used to expand prefixes.
   * Each entry holds the full URI followed by its prefix.
   */
  public static final String[][] KNOWN_PREFIXES = new String [][]
    {
    {"http://www.w3.org/1999/02/22-rdf-syntax-ns#" , "rdf"},
    {"http://www.w3.org/2000/01/rdf-schema#" , "rdfs"},
    {"http://purl.org/dc/terms/" , "dc"},
    {"http://nmx.ca/05/terms/" , "terms5"},
    {"http://nmx.ca/05/types/" , "types5"},
    {"http://nmx.ca/05/units/" , "units5"},

    {"http://nmx.ca/06/terms/" , "terms6"},
    {"http://nmx.ca/06/types/" , "types6"},
    {"http://nmx.ca/06/units/" , "units6"},
    
    {"http://nmx.ca/04/" , "nmx4"},
    {"http://nmx.ca/05/" , "nmx5"}
    };

  /**
   * Format names compared against the -r and -w arguments and used to pick file suffixes.
   */
  static final String TURTLE = "turtle";
  static final String BRDF = "brdf";
  static final String DOT = "dot";

  private final InputStream m_input;
  private final OutputStream m_output;
  private final String m_readFormat;
  private final String m_writeFormat;
  /**
   * Null means no predicate filter.
   */
  private String[] m_predicates;
  private final boolean m_verbose;
  /**
   * Both this and m_bundle are filled in by convert and only read afterwards by convert0's report,
   * so they are zero and null until convert runs.
   */
  private int m_inputSize;
  private TriplesBundle m_bundle;

  public RdfConverter(
      InputStream input, OutputStream output, String inputType, String outputType, boolean verbose)
  {
    m_input = input;
    m_output = output;
    m_readFormat = inputType;
    m_writeFormat = outputType;
    m_verbose = verbose;
  }

  /**
   * Sets the predicates of this converter.  If set then only triples having
   * a predicate field equal to predicates[i] will be included in the converted
   * output.  If unset then all triples will be included in the converted output
   * regardless of their predicate field.
   * @param predicates The predicate strings that will be selected for output.
   */
  void setPredicates(String[] predicates)
  {
    m_predicates = predicates;
  }

  /**
   * Both streams are closed even on failure, except System.out when no output file was given, which
   * stays open for the next file of a list.
   * The percentage uses float division, so an input size of zero prints Infinity or NaN rather
   * than throwing.
   */
  private void convert0(String base, String tokensJavaFile) throws IOException
  {
    try
    {
      byte[] out = convert(base, tokensJavaFile);
      m_output.write(out);
      int outputSize = out.length;
      System.out.println("Converted " + m_bundle.size() + " triples from " +
                         m_readFormat + " to " + m_writeFormat);
      System.out.println("Input: " + m_inputSize + " bytes  Output: " +
                         outputSize  + " bytes (Output is " +
                         (outputSize * 100.0f / m_inputSize) + "% the size of input)");
    }
    finally
    {
      m_input.close();
      if (m_output != System.out)
      {
        m_output.close();
      }
    }
  }

  public byte[] convert(String base, String tokensJavaFile) throws IOException
  {
    RdfReader reader = getReader(m_readFormat);
    RdfWriter writer = getWriter(m_writeFormat);
    // Taken before reading, because the read consumes the stream; for the FileInputStream opened
    // by the static convert this is the remaining file length.
    m_inputSize = m_input.available();
    m_bundle = reader.read(m_input);

    // The listing runs before the predicate filter, so it covers every triple read; the static
    // convert always passes verbose as true.
    if (m_readFormat.equals(TURTLE) && isVerbose())
    {
      printUntokenized(m_bundle, tokensJavaFile);
    }

    if (m_predicates != null)
    {
      // The filter edits the bundle in place, so the triple count convert0 prints is the count
      // after filtering.
      removeNotIncludes(m_predicates, m_bundle);
    }

    return writer.write(m_bundle, base);
  }

  private boolean isVerbose()
  {
    return m_verbose;
  }

  /**
   * Gathers every subject, predicate and object that is an NmxString, letting the HashSet drop
   * repeats, and prints them sorted. When a tokens file path is given, it also writes one Java
   * constant declaration for each string that getTokenName can name.
   */
  private void printUntokenized(TriplesBundle bundle, String tokensJavaFile) throws IOException
  {
    Writer tokensWriter = null;
    if (tokensJavaFile != null)
    {
      tokensWriter = new FileWriter(tokensJavaFile);
    }
    Collection untokens = new HashSet();

    Iterator it = bundle.iterator();

    while (it.hasNext())
    {
      Triple t = (Triple) it.next();
      addUntoken(untokens, t.getSubjectField());
      addUntoken(untokens, t.getPredicateField());
      addUntoken(untokens, t.getObjectField());
    }

    if (untokens.size() == 0)
    {
      System.out.println("All Strings are Tokenized!");
      if (tokensWriter != null)
      {
        tokensWriter.close();
      }
      return;
    }
    System.out.println("Untokenized Strings:");

    // Copied into an ArrayList because Collections.sort works only on lists.
    untokens = new ArrayList(untokens);
    Collections.sort((List) untokens);
    Iterator untokenIterator = untokens.iterator();
    while ( untokenIterator.hasNext() )
    {
      String field = untokenIterator.next().toString();
      System.out.println("  " +  field);

      if ( tokensWriter != null )
      {
        String token = getToken(field);
        String tokenName = getTokenName(field);
        // Strings that getTokenName rejects are printed but not written to the file.
        if (token != null && tokenName != null)
        {
          tokensWriter.write(
                             "    public static final Token  " + tokenName +
                             "                                            = new LookupToken(9, \"" + token + "\");\n ");
        }
      }
    }

    if (tokensWriter != null)
    {
      tokensWriter.close();
    }
  }

  /**
   * Drops the first twelve characters of any string starting with "taurus", not only the six
   * letters of that word; other strings pass through unchanged.
   */
  private String getToken(String token)
  {
    String result = token;
    if (result.startsWith("taurus"))
    {
      result = result.substring(12);
    }
    return result;
  }

  private String getTokenName(String token)
  {
    if (token.startsWith("taurus"))
    {
      return "RESOURCE_" + token.substring(12).replace('/', '_').toUpperCase();
    }

    if (token.startsWith("http://nmx.ca/05/types/") || token.startsWith("http://nmx.ca/06/types/"))
    {
      return "NMX_TYPE_" + token.substring(23).replace('/', '_').toUpperCase();
    }

    // Any other string containing a space or a dot, which includes most full URIs, gets no name;
    // otherwise, for example, "a/b" becomes "A_B".
    if (token.indexOf(' ') > -1 || token.indexOf('.') > -1)
    {
      return null;
    }
    return token.replace('/', '_').toUpperCase();
  }

  /**
   * Only NmxString fields count as untokenized; other field types and null are skipped.
   */
  private void addUntoken(Collection untokens, NmxField field)
  {
    if (field instanceof NmxString)
    {
      untokens.add(field);
    }
  }

  public static void main(String[] args) throws IOException
  {
    // assign defaults.
    String readFormat = BRDF;
    String writeFormat = TURTLE;
    String input = null;
    String output = null;
    String[] predicates = null;

    // With no arguments it prints usage and exits with status 0.
    if (args.length < 1)
    {
      showUsage();
      System.exit(0);
    }

    boolean dumpTokensJava = false;
    String base = null;
    String inputDir = null;
    for (int i = 0; i < args.length; ++i)
    {
      // Arguments not starting with '-' are ignored, and each option that takes a value consumes
      // the next argument by advancing i.
      if (args[i].startsWith("-"))
      {
        switch(args[i].charAt(1))
        {
          case 'b' :
            base = args[++i];
            break;
          case 'd':
            inputDir = args[++i];
            break;
          // Prints usage, but parsing and the conversion carry on.
          case 'h' :
            showUsage();
            break;
          case 'i' :
            // Exactly "-i" takes an input file and "-include" takes a comma list; any other option
            // starting with "-i" is ignored.
            if (args[i].length() == 2)
            {
              input = args[++i];
            }
            else if (args[i].equals("-include") )
            {
              String includes = args[++i];
              int index = includes.indexOf(",");
              if (index < 0) // a single predicate.
              {
                predicates = new String[]{includes};
              }
              else
              {
                // Grows the array by one slot per comma: for "rdf:type,dc:title,x" the loop stores
                // "rdf:type" and then "dc:title", and the tail step adds "x". Empty pieces, as in
                // "a,,b", are kept as empty strings.
                int prevIndex = -1;
                int count = 0;
                predicates = new String[1];
                while (index > -1)
                {
                  String[] old = predicates;
                  predicates = new String[count + 1];
                  if (old != null)
                  {
                    System.arraycopy(old, 0, predicates, 0, old.length);
                  }
                  predicates[count++] = includes.substring(prevIndex + 1, index);
                  prevIndex = index;
                  index = includes.indexOf(",", prevIndex + 1);
                }
                // the part after the last comma
                String[] old = predicates;
                predicates = new String[count + 1];
                System.arraycopy(old, 0, predicates, 0, old.length);
                predicates[count] = includes.substring(prevIndex + 1);
              }
            }
            break;
          case 'o' :
            output = args[++i];
            break;
          case 'r' :
            readFormat = args[++i];
            break;
          case 't' :
            dumpTokensJava = true;
            break;
          case 'w' :
            writeFormat = args[++i];
            break;
          default :
            System.err.println("Unknown argument: " + args[i]);
        }
      }
    }

    // Exits on an unknown format or when neither -i nor -d was given, so input or inputDir is
    // non-null below.
    verifyInputs(readFormat, writeFormat, input, inputDir);

    if (inputDir != null)
    {
      File dir = new File(inputDir);
      File[] files = getFilesForFormat(dir, readFormat);
      // File.listFiles returns null when the path is not a directory or cannot be read.
      if (files == null)
      {
        System.err.println("Not a directory: " + inputDir);
        System.exit(0);
      }
      // Each path gets a trailing comma, so a directory with even one match takes the list branch
      // below; with no matches, input becomes empty.
      StringBuffer buffer = new StringBuffer();
      for(int i = 0; i < files.length; ++i)
      {
        buffer.append(files[i].getAbsolutePath() + ",");
      }
      input = buffer.toString();
    }

    String tokensJavaFile = null;
    // A single file goes to -o, or to standard output, and is never appended.
    if (input.indexOf(',') < 0)
    {
      if (dumpTokensJava)
      {
        // Tokens.java is placed beside the input; a bare file name has a null parent, which File
        // resolves against the current directory.
        tokensJavaFile = new File(
                                  new File(input).getParent(),
                                  "Tokens.java").getAbsolutePath();
      }
      convert(
              readFormat, writeFormat, input, output, predicates, base,
              tokensJavaFile, false);
    }
    else
    {
      // we have a string list.
      StringTokenizer tokenizer = new StringTokenizer(input, ",");
      boolean append = false;
      while (tokenizer.hasMoreTokens())
      {
        String file = tokenizer.nextToken();
        // With -d each output is written beside its input with the suffix swapped; otherwise every
        // file in the list goes to the -o target, each after the one before.
        String outFile = inputDir == null ? output : makeFilename(file, writeFormat);
        if (dumpTokensJava)
        {
          tokensJavaFile = new File(
                                    new File(file).getParent(),
                                    "Tokens.java").getAbsolutePath();
        }
        convert(
                readFormat, writeFormat,
                file, outFile, predicates, base, tokensJavaFile, append);
        // The first conversion to a shared -o target truncates it and later ones append; with -d
        // append stays false.
        append = inputDir == null;
      }

    }
  }

  /**
   * Gets the files in dir that have the file suffix of readFormat.
   * @param dir the directory to search in.
   * @param readFormat the format of the files to find.
   * @return the files of readFormat in dir.
   */
  protected static File[] getFilesForFormat(File dir, String readFormat)
  {
    // Any format other than turtle maps to .brdf; verifyInputs has already limited the format to
    // brdf or turtle.
    final String suffix = readFormat.equals(TURTLE) ? ".ttl" : ".brdf";
    File[] files = dir.listFiles( new FilenameFilter()
      {
        public boolean accept(File parent, String name)
        {
          return name.endsWith(suffix);
        }
      });
    return files;
  }

  private static String makeFilename(String file, String writeFormat)
  {
    // Swaps the file name's extension, e.g. "d.ir/x.ttl" becomes "d.ir/x.brdf".
    return new StringBuffer()
      .append(file.substring(0, file.lastIndexOf('.')))
      .append(writeFormat.equals(TURTLE) ? ".ttl" : writeFormat.equals(DOT) ? ".dot" : ".brdf")
      .toString();
  }

  private static void convert(
      String readFormat, String writeFormat,
      String input, String output, String[] predicates,
      String base, String tokensJavaFile, boolean append)
    throws FileNotFoundException, IOException
  {
    System.out.println("**********************************");
    System.out.println("Converting: " + input + " from " + readFormat +
                       " to " + writeFormat);
    // Canonical paths are compared so that different spellings of one file, such as "x.ttl" and
    // "./x.ttl", are caught before opening the output stream would truncate the input.
    if (output != null
        && new File(output).getCanonicalFile().equals(new File(input).getCanonicalFile()))
    {
      System.err.println("Output file is the same as input file, skipping: " + input);
      return;
    }
    InputStream in = new FileInputStream(input);
    // Standard output is the default target, and convert0 leaves it open.
    OutputStream out = System.out;
    if (output != null)
    {
      out = new FileOutputStream(output, append);
    }

    // Verbose is always true here, so turtle input always gets the untokenized listing.
    RdfConverter converter = new RdfConverter(
                                              in, out, readFormat, writeFormat, true);

    converter.setPredicates(predicates);
    converter.convert0(base, tokensJavaFile);
  }

  private static void verifyInputs(
      String readFormat , String writeFormat, String input, String inputDir)
  {
    // A rejected argument ends the program with status 0.
    if (!readFormat.equals(BRDF) && !readFormat.equals(TURTLE))
    {
      System.err.println("Unsupported input type: " + readFormat);
      System.exit(0);
    }

    if (!writeFormat.equals(BRDF) && !writeFormat.equals(TURTLE) && !writeFormat.equals(DOT))
    {
      System.err.println("Unsupported input type: " + writeFormat);
      System.exit(0);
    }

    if (input == null && inputDir == null)
    {
      System.err.println("Input not specified!");
      System.exit(0);
    }
  }

  /**
   * Anything other than brdf gets the turtle reader; verifyInputs has already limited the read
   * format to those two.
   */
  private static RdfReader getReader(String readFormat)
  {
    RdfReader reader;
    if (BRDF.equals(readFormat))
    {
      reader = new BinaryRdfReader();
    }
    else
    {
      reader = new TurtleReader();
    }
    return reader;
  }

  /**
   * Any format that is neither turtle nor brdf gets the dot writer.
   */
  private static RdfWriter getWriter(String writeFormat)
  {
    RdfWriter writer;
    if (TURTLE.equals(writeFormat))
    {
      writer = new TurtleWriter();
    }
    else if (BRDF.equals(writeFormat))
    {
      writer = new BinaryRdfWriter();
    }
    else
    {
      writer = new DotRdfWriter();
    }
    return writer;
  }

  /**
   * Fills in the prefix of the input predicate and removes all
   * entries from bundle that are not the predicates given.
   * @param predicates the predicates that are being looked for.  The predicates may either
   *   be full uris or they may look like "rdf:type", and this
   *   method will look up the full URI if this is the case (and if the prefix is known)
   * @param bundle the bundle to remove unselected predicates from.
   */
  private static void removeNotIncludes(String[] predicates, TriplesBundle bundle)
  {

    java.util.Set fields = new java.util.HashSet();
    for (int i = 0; i < predicates.length; ++i)
    {
      String predicate = predicates[i];
      int separator = predicates[i].indexOf(':');
      if ( separator > 0)
      {
        String prefix = predicates[i].substring(0, separator);
        String suffix = predicates[i].substring(separator + 1);
        for ( int j = 0; j < KNOWN_PREFIXES.length; ++j)
        {
          if ( KNOWN_PREFIXES[j][1].equals(prefix))
          {
            predicate = KNOWN_PREFIXES[j][0] + suffix;
          }
        }
      }

      NmxField field = NmxFieldFactory.load(predicate);
      System.out.println("Including only predicate: " + field.getString() + " (" + field.getClass() + ")");
      fields.add(field);
    }
    // A triple is kept only if its predicate is equal, by NmxField equals and hashCode, to one of
    // the loaded fields; removal goes through the bundle's own iterator.
    for (Iterator it = bundle.iterator(); it.hasNext(); )
    {
      Triple triple = (Triple) it.next();
      if (!fields.contains(triple.getPredicateField()))
      {
        it.remove();
      }
    }
  }

  private static void showUsage()
  {
    System.out.println
      ("Usage: java -jar Rdf.jar" +
       "\n\t-i [inputfile]" +
       "\n\t-r [inputformat]" +
       "\n\t-w [outputformat]" +
       "\n\t-o [outputfile] (optional - default to std out"+
       "\n\t-h (this help list) [-t]"
       );
    System.out.println("Input formats must be either \"" + BRDF + "\" or " +
                       "\"" + TURTLE + "\"");
    System.out.println("Output formats must be either \"" + BRDF + "\" or " +
                       "\"" + TURTLE + "\" or \"" + DOT + "\"");
    System.out.println("-t dump un-tokenized strings to file as Java");
  }
}
