package ca.syberia.field;

import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.IOException;
import java.text.ParseException;

/**
 * Creates the proper instance of NmxField given data or a String.
 * This class also supports additional multi-token field manipulation.
 *
 */
public class NmxFieldFactory
{
  private static final String DOT = ".";

  
  public static ca.syberia.field.NmxField load(DataInput stream)
    throws IOException
  {
    // The first byte alone chooses between algorithm tokens and the string/token encoding.
    final byte firstByte = stream.readByte();
    if (NmxField.isAlgorithm(firstByte))
    {
      return AlgorithmTokenFactory.instance().load(firstByte, stream);
    }
    else
    {
      return loadStringOrToken(firstByte, stream);
    }
  }//load(DataInput)

  public static ca.syberia.field.NmxField load(byte[] guts, int index)
  {
    // Returns null for a null or empty array. The index itself is not range-checked here.
    if (guts != null && guts.length > 0)
    {
      if (NmxField.isAlgorithm(guts[index]))
      {
        return AlgorithmTokenFactory.instance().load(guts, index);
      }
      else
      {
        return loadStringOrToken(guts, index);
      }
    }
    else
    {
      return null;
    }
  }

  public static ca.syberia.field.NmxField load(ByteArray guts, int index)
  {
    if (guts != null && guts.getLength() > 0)
    {
      final byte firstByte = guts.get(index);
      if (NmxField.isAlgorithm(firstByte))
      {
        return AlgorithmTokenFactory.instance().load(guts, index);
      }
      else
      {
        return loadStringOrToken(guts, index);
      }
    }
    else
    {
      return null;
    }
  }

  public static ca.syberia.field.NmxField load(String string)
  {
    return load(string, true, true);
  }

  
  /**
   * As load(String), choosing whether the string may be read as a MultiField. The fallback is an
   * NmxString.
   */
  public static ca.syberia.field.NmxField load(String string, boolean tryMultiField)
  {
    return load(string, tryMultiField, true);
  }

  /**
   * @param tryMultiField true if the given string should be interpreted as a MultiField
   * @param allowString true if the result can be an NmxString as a fallback.
   */
  public static ca.syberia.field.NmxField load(String string, boolean tryMultiField, boolean allowString)
  {
    NmxField field = Token.getDefaultToken(string);
    if (field != null && field.getString().length() == string.length())
    {
      return field;
    }

    field = loadNmxBoolean(string);
    if (field != null)
    {
      return field;
    }
    field = AlgorithmTokenFactory.instance().load(string, tryMultiField);
    if (field != null && field.getString().length() == string.length())
    {
      return field;
    }

    field = loadNmxNumber(string);
    if (field != null && field.getString().length() == string.length())
    {
      return field;
    }

    field = loadIpAddress(string);
    if (field != null && field.getString().length() == string.length())
    {
      return field;
    }

    field = loadNmxTime(string);
    if (field != null)
    {
      return field;
    }

    if (allowString)
    {
      return new NmxString(string);
    }
    else
    {
      return null;
    }
  }//load(String, boolean, boolean)

  /**
   * A literal value: the predefined token of that string (such as a media type), a boolean, a
   * number, an IP address or a time if the string is one, otherwise a literal string.
   */
  public static NmxField loadLiteral(String string)
  {
    NmxField field = Token.getDefaultToken(string);
    if (field != null && field.getString().equals(string))
    {
      return field;
    }
    field = loadNmxBoolean(string);
    if (field != null)
    {
      return field;
    }
    field = loadNmxNumber(string);
    if (field != null && field.getString().length() == string.length())
    {
      return field;
    }
    field = loadIpAddress(string);
    if (field != null && field.getString().length() == string.length())
    {
      return field;
    }
    field = loadNmxTime(string);
    if (field != null)
    {
      return field;
    }
    return NmxString.getLiteral(string);
  }

  /**
   * A resource: a predefined token, an algorithm token or multi-field, or else a string
   * whose completeness is determined from the string.
   */
  public static NmxField loadResource(String string)
  {
    NmxField field = loadResourceToken(string);
    return (field != null) ? field : NmxString.get(string);
  }

  /**
   * A resource: a predefined token, an algorithm token or multi-field, or else a string
   * of the given completeness.
   */
  public static NmxField loadResource(String string, boolean complete)
  {
    NmxField field = loadResourceToken(string);
    return (field != null) ? field : NmxString.get(string, complete);
  }

  /**
   * The resource made of the given parts in order, as a multi-field where the parts allow
   * it, otherwise as a slash-separated string.
   */
  public static NmxField loadResource(NmxField[] parts)
  {
    NmxField result = parts[0];
    for (int i = 1; i < parts.length; i++)
    {
      result = addSuffixToUri(result, parts[i]);
    }
    return result;
  }

  private static NmxField loadResourceToken(String string)
  {
    NmxField field = Token.getDefaultToken(string);
    if (field != null && field.getString().length() == string.length())
    {
      return field;
    }
    field = AlgorithmTokenFactory.instance().load(string, true);
    if (field != null && field.getString().length() == string.length())
    {
      return field;
    }
    return null;
  }

  /**
   * The field placed under the prefix. A complete field, or a missing prefix, leaves the
   * field as it is; a blank field or one starting with a slash stands for the prefix itself.
   */
  public static NmxField makePrefixedField(NmxField prefix, NmxField field)
  {
    if (prefix == null || field.isComplete())
    {
      return field;
    }
    if (Token.BLANK_TOKEN.equals(field)
        || (field instanceof NmxString && field.length() > 0 && field.getString().charAt(0) == '/'))
    {
      return prefix;
    }
    return addSuffixToUri(prefix, field);
  }

  /**
   * The field without the given prefix, or the field itself if it does not start with the
   * prefix.
   */
  public static NmxField unprefix(NmxField prefix, NmxField field)
  {
    if (field instanceof MultiField)
    {
      NmxField[] fields = ((MultiField) field).getFields();
      if (fields.length > 1 && fields[0].equals(prefix))
      {
        NmxField[] rest = new NmxField[fields.length - 1];
        System.arraycopy(fields, 1, rest, 0, rest.length);
        return (rest.length == 1) ? rest[0] : loadResource(rest);
      }
    }
    String string = field.getString();
    String prefixString = prefix.getString();
    if (string.startsWith(prefixString + '/') && string.length() > prefixString.length() + 1)
    {
      return load(string.substring(prefixString.length() + 1));
    }
    return field;
  }

  /**
   * An NmxField with a declared datatype.
   * @param datatype a URI describing the exact data type.  This can be <datatype> or just datatype.  We only look
   * within the <> and otherwise treat it as a complete URI.  NO parsing or reformatting is done--simple comparison
   * of values.
   */
  public static NmxField load(String string, String datatype, String lang)
  {
    if (datatype == null)
    {
      return load(string);
    }
    else
    {
      // A datatype with no '<', or with '<' but no '>', is compared as given.
      String dataTypeNoUri = datatype;
      int startIndex = datatype.indexOf('<');
      if (startIndex != -1)
      {
        int endIndex = datatype.indexOf('>');
        if (endIndex != -1)
        {
          dataTypeNoUri = datatype.substring(startIndex + 1, endIndex);
        }
      }

      if ("http://www.w3.org/2001/XMLSchema#string".equals(dataTypeNoUri))
      {
        //first check if it's a predefined token
        NmxField field = Token.getDefaultToken(string);
        if (field != null && field.getString().length() == string.length())
        {
          return field;
        }
        else
        {
          return new NmxString(string, lang);
        }
      }
      else if ("http://www.w3.org/2001/XMLSchema#boolean".equals(dataTypeNoUri))
      {
        NmxField field = loadNmxBoolean(string);
        // Returns null when the text is not "true" or "false", ignoring case.
        return field;
      }
      else if ("http://www.w3.org/2001/XMLSchema#int".equals(dataTypeNoUri))
      {
        // The numeric branches throw NumberFormatException when the text does not parse or does
        // not fit the named type, for example "300" as a byte.
        return new NmxNumber(Integer.valueOf(string));
      }
      else if ("http://www.w3.org/2001/XMLSchema#short".equals(dataTypeNoUri))
      {
        return new NmxNumber(Short.valueOf(string));
      }
      else if ("http://www.w3.org/2001/XMLSchema#byte".equals(dataTypeNoUri))
      {
        return new NmxNumber(Byte.valueOf(string));
      }
      else if ("http://www.w3.org/2001/XMLSchema#long".equals(dataTypeNoUri))
      {
        return new NmxNumber(Long.valueOf(string));
      }
      else if ("http://www.w3.org/2001/XMLSchema#double".equals(dataTypeNoUri))
      {
        return new NmxNumber(Double.valueOf(string));
      }
      else if ("http://www.w3.org/2001/XMLSchema#float".equals(dataTypeNoUri))
      {
        return new NmxNumber(Float.valueOf(string));
      }
      else if (PredefinedTokens.DATATYPE_DATE_TIME.equals(dataTypeNoUri))
      {
        try
        {
          return new NmxTime(string);
        }
        catch (ParseException e)
        {
          throw new IllegalArgumentException("Bad Time: " + string + ':' + e.getMessage());
        }
      }
      else
      {
        throw new IllegalArgumentException("Unsupported data type: " + datatype);
      }
    }
  }//load(String, String, String)

  /**
   * Returns the index of the last field (if it is an index type) or -1
   */
  public static int getIndex(NmxField field)
  {
    // For a MultiField, the index is read from its last element, recursing through nested
    // MultiFields.
    if (field instanceof IndexedToken)
    {
      return ((IndexedToken) field).getIndex();
    }
    else if (field instanceof MultiField)
    {
      NmxField[] fields = ((MultiField) field).getFields();
      return getIndex(fields[fields.length - 1]);
    }
    else
    {
      return -1;
    }   
  }//getIndex(NmxField)


  /**
   * Gives the given index to the field.  Uses 0 as the separator.
   */
  public static AlgorithmToken makeIndexed(NmxField field, int index)
  {
    return makeIndexed(field, index, 0);
  }

  public static AlgorithmToken makeIndexed(NmxField field, int index, int separator)
  {
    if (field instanceof IndexedToken)
    {
      // The old index is folded into the path as "field/index" and reloaded. Indexing then
      // restarts through the two-argument overload, so on this path the separator is 0.
      field = makeIndexedTokenReindexable(field);
      return makeIndexed(field, index);
    }
    if (field instanceof MultiField)
    {
      try
      {
        //last one may be IndexedToken

        MultiField newField = null;
        MultiField multiField = (MultiField) field;
        // Only a trailing IndexedToken needs unwrapping before the new index is applied; any other
        // MultiField is copied, so the argument is not altered.
        if (multiField.getFields()[multiField.getNumFields() - 1] instanceof IndexedToken)
        {
          NmxField[] fields = new NmxField[multiField.getNumFields()];
          System.arraycopy(multiField.getFields(), 0, fields, 0, fields.length - 1);
          fields[fields.length - 1] = makeIndexedTokenReindexable(multiField.getFields()[multiField.getNumFields() - 1]);
          try
          {
            newField = new MultiField(fields);
          }
          catch (IllegalArgumentException e)
          {
            //the fields cannot form a MultiField, so fall back to a String.
            StringBuffer buffer = new StringBuffer(fields[0].getString());
            for (int i = 1; i < fields.length; i++)
            {
              // A '/' is inserted only when neither side already has one at the join. For example,
              // "a/" + "b" and "a" + "b" both give "a/b".
              if (buffer.charAt(buffer.length() - 1) != '/' &&
                  fields[i].getString().charAt(0) != '/')
              {
                buffer.append('/');
              }
              buffer.append(fields[i].getString());
            }//for
            return new IndexedToken(new NmxString(buffer.toString()), index);
          }//catch
        }//if
        else
        {
          newField = new MultiField((MultiField) field);
        }
        newField.makeIndexed(index, separator);
        return newField;
      }
      catch (IllegalArgumentException e)
      {
        // Any part that cannot be indexed turns the whole field into an indexed plain string.
        return new IndexedToken(field.getString(), index);
      }
      catch (TokenException e)
      {
        return new IndexedToken(field.getString(), index);
      }
    }//if
    if (field instanceof MultiField)
    {
      try
      {
        MultiField newField = new MultiField((MultiField) field);
        newField.makeIndexed(index, separator);
        return newField;
      }
      catch (TokenException e)
      {
        return new IndexedToken(field.getString(), index);
      }
    }//if
    else
    {
      return new IndexedToken(field, index, separator);
    }
  }//makeIndexed

  private static NmxField makeIndexedTokenReindexable(NmxField field)
  {
    IndexedToken token = (IndexedToken) field;
    return load(token.getField().getString() + '/' + token.getIndex());
  }


  /**
   * Returns a field that is a concatenation of the two fields.
   * If the last element of the prefix is IndexedToken then the suffix will be added to the IndexedToken's wildcard
   * character.
   */
  public static NmxField addSuffixToUri(NmxField uri, NmxField suffix)
  {
    NmxField[] fields;
    if (uri instanceof IndexedToken)
    {
      return addSuffixToIndexedToken(uri, suffix);
    }
    // When the prefix ends in an IndexedToken, the index moves to the new last element. For
    // example, [A, B#3] + C gives [A, B, C#3].
    if (uri instanceof MultiField || suffix instanceof MultiField)
    {
      if (uri instanceof MultiField && suffix instanceof MultiField)
      {
        MultiField multiUri = (MultiField) uri;
        MultiField multiSuffix = (MultiField) suffix;
        fields = combineMultiFields(multiUri, multiSuffix);
      }
      else
      {
        if (uri instanceof MultiField)
        {
          MultiField prefixMulti = (MultiField) uri;
          fields = new NmxField[prefixMulti.getNumFields() + 1];
          System.arraycopy(prefixMulti.getFields(), 0, fields, 0, prefixMulti.getNumFields());
          fields[fields.length - 1] = suffix;

          NmxField lastPrefixField = prefixMulti.getFields()[prefixMulti.getNumFields() - 1];
          if (lastPrefixField instanceof IndexedToken)
          {
            NmxField field = ((IndexedToken) lastPrefixField).getField();
            int index = ((IndexedToken) lastPrefixField).getIndex();
            fields[prefixMulti.getNumFields() - 1] = field;
            fields[fields.length - 1] = makeIndexed(fields[fields.length - 1], index);
            // A bare string cannot carry on as a MultiField element here, so the result becomes
            // one joined string.
            if (field instanceof NmxString)
            {
              return addSuffixAsNmxString(fields);
            }
          }
        }
        else
        {
          MultiField suffixMulti = (MultiField) suffix;
          fields = new NmxField[1 + suffixMulti.getNumFields()];
          fields[0] = uri;
          System.arraycopy(suffixMulti.getFields(), 0, fields, 1, suffixMulti.getNumFields());
        }
      }
      try
      {
        return new MultiField(fields);
      }
      catch (TokenException e)
      {
        // When the parts cannot form a MultiField, the result becomes a single slash-joined string
        // instead.
        return addSuffixAsNmxString(fields);
      }
    }//if multi-field
    else if (uri instanceof NmxString || suffix instanceof NmxString)
    {
      fields = new NmxField[2];
      fields[0] = uri;
      fields[1] = suffix;
      return addSuffixAsNmxString(fields);
    }
    else
    {
      fields = new NmxField[2];
      fields[0] = uri;
      fields[1] = suffix;
      try
      {
        return new MultiField(fields);
      }
      catch (TokenException e)
      {
        return addSuffixAsNmxString(fields);
      }
    }
  }//addSuffixToUri(NmxField, NmxField)



  private static NmxField addSuffixAsNmxString(NmxField[] fields)
  {
    // Every field must have a non-empty string, because both ends are read with charAt. The join
    // checks the previous field's own last character, not the buffer's.
    StringBuffer buffer = new StringBuffer(fields[0].getString());
    for (int i = 1; i < fields.length; i++)
    {
      if (fields[i].getString().charAt(0) != '/' &&
          fields[i-1].getString().charAt(fields[i-1].length() - 1) != '/')
      {
        buffer.append('/');
      }
      buffer.append(fields[i].getString());
    }//for
    return new NmxString(buffer.toString());
  }

  private static NmxField[] combineMultiFields(MultiField prefixMulti, MultiField suffixMulti)
  {
    NmxField[] fields = new NmxField[prefixMulti.getNumFields() + suffixMulti.getNumFields()];
    System.arraycopy(prefixMulti.getFields(), 0, fields, 0, prefixMulti.getNumFields());
    System.arraycopy(suffixMulti.getFields(), 0, fields, prefixMulti.getNumFields(), suffixMulti.getNumFields());

    // Same index move as in addSuffixToUri: the prefix keeps its bare field and the last suffix
    // element takes the index.
    NmxField lastPrefixField = prefixMulti.getFields()[prefixMulti.getNumFields() - 1];
    if (lastPrefixField instanceof IndexedToken)
    {
      fields[prefixMulti.getNumFields() - 1]  = ((IndexedToken) lastPrefixField).getField();
      fields[fields.length - 1] = makeIndexed(fields[fields.length - 1],
                                              ((IndexedToken) lastPrefixField).getIndex());
    }
    return fields;
  }//combineMultiFields(MultiField, MultiField)


  private static NmxField addSuffixToIndexedToken(NmxField uri, NmxField suffix)
  {
    NmxField field = ((IndexedToken) uri).getField();
    int index = ((IndexedToken) uri).getIndex();
    try
    {
      // For a string, the suffix goes inside the token so the index stays at the end. For any
      // other field, the index moves onto the suffix.
      if (field instanceof NmxString)
      {
        String fieldString = field.getString();
        StringBuffer buffer = new StringBuffer(fieldString);
        if (fieldString.charAt(fieldString.length() - 1) != '/' &&
            suffix.getString().charAt(0) != '/')
        {
          buffer.append('/');
        }
        buffer.append(suffix.getString());
        return new IndexedToken(buffer.toString(), index);
      }
      else
      {
        return new MultiField(field, new IndexedToken(suffix, index));
      }
    }
    catch (TokenException e)
    {
      // Fallback: the joined text always gets a '/' here, even if one side already has one.
      return new IndexedToken(field.getString() + '/' + suffix.getString(), index);
    }
  }//addSuffixToIndexedToken(NmxField, NmxField)



  private static NmxField loadNmxBoolean(String string)
  {
    if (!couldBeBoolean(string))
    {
      return null;
    }
    if (string.equalsIgnoreCase("true") || string.equalsIgnoreCase("false"))
    {
      return new NmxBoolean(Boolean.valueOf(string));
    }
    else
    {
      return null;
    }
  }

  private static NmxField loadNmxNumber(String string)
  {
    if (!couldBeNumber(string))
    {
      return null;
    }
    try
    {
      // Whole numbers are narrowed to the smallest fitting type. For example, "100" becomes a
      // Short, "40000" is above Short.MAX_VALUE (32767) and becomes an Integer, and "3000000000"
      // stays a Long.
      final Number number = Long.valueOf(string);
      if (number.longValue() <= Integer.MAX_VALUE && number.longValue() >= Integer.MIN_VALUE)
      {
        //then may be int or short
        if (number.intValue() <= Short.MAX_VALUE && number.intValue() >= Short.MIN_VALUE)
        {
          //may be short
          return new NmxNumber(new Short(number.shortValue()));
        }
        else
        {
          //may be int
          return new NmxNumber(new Integer(number.intValue()));
        }
      }
      else
      {
        return new NmxNumber(number);
      }
    }
    catch (NumberFormatException e)
    {
      // Reached for anything Long cannot parse, including decimals, exponents and integers beyond
      // the long range.
      try
      {
        final Number number = Double.valueOf(string);
        if (number.doubleValue() <= Float.MAX_VALUE && number.doubleValue() >= Float.MIN_VALUE)
        {
          //may be a float
          return new NmxNumber(new Float(number.floatValue()));
        }
        else
        {
          //not a float
          return new NmxNumber(number);
        }
      }
      catch (NumberFormatException e1)
      {
        return null;
      }
    }
  }//loadNmxNumber(String)

  private static NmxField loadNmxTime(String string)
  {
    if (!couldBeTime(string))
    {
      return null;
    }
    try
    {
      return new NmxTime(string);
    }
    catch (ParseException e)
    {
      return null;
    }
  }//loadNmxTime(String)

  
  private static NmxField loadIpAddress(String string)
  {
    if (!couldBeIpAddress(string))
    {
      return null;
    }
    try
    {
      return new IpAddressField(string);
    }
    catch (ParseException e)
    {
      return null;
    }
  }//loadIpAddress


  static boolean couldBeIpAddress(String string)
  {
    if (string.length() < 7 || !Character.isDigit(string.charAt(0)) || !Character.isDigit(string.charAt(string.length() - 1)))
    {
      return false;
    }
    else
    {
      int nextIndex = string.indexOf(DOT);
      for (int i = 0; i < 3; i++)
      {
        if (nextIndex < 0)
        {
          return false;
        }
        nextIndex = string.indexOf(DOT, nextIndex + 1);
      }//for
      return true;
    }
  }//couldBeIpAddress


  private static NmxField loadStringOrToken(ByteArray guts, int index)
  {
    // The length prefix comes first, and the string bytes start right after its encoded size.
    final long npInt = NmxField.readNPInt(guts,index);
    if (NmxField.isTokenized(guts.get(index)))
    {
      return loadToken(npInt );
    }
    else
    {
      //string or string type
      byte[] stringBytes = NmxField.getStringBytes(guts, index + NmxField.getByteSize(npInt), (int) npInt);
      // Only this ByteArray path maps an empty string to an empty NmxString. The stream path
      // returns BLANK_TOKEN for length 0, and the byte[] path falls through to NmxString.
      if (stringBytes.length < 1)
      {
        //empty
        return new NmxString("");
      }
      // Number is tried before time because time text also starts with a digit. loadNumber throws
      // on such text, which lets it reach the time check.
      if (couldBeNumber(stringBytes))
      {
        try
        {
          return loadNumber(stringBytes);
        }
        catch (NumberFormatException e1)
        {
          //we'll treat it as a regular old string then.
        }
      }
      if (couldBeBoolean(stringBytes))
      {
        try
        {
          return loadBoolean(stringBytes);
        }
        catch (NumberFormatException e1)
        {
          //we'll treat it as a regular old string then.
        }
      }
      if (couldBeTime(stringBytes))
      {
        try
        {
          return loadTime(stringBytes);
        }
        catch (ParseException e1)
        {
          //we'll treat it as a regular old string then.
        }
      }
      return loadString(stringBytes);
    }//else
  }//loadStringOrToken((ByteArray guts, int index)

  /**
   * Creates either a token or a regular string.
   */
  private static NmxField loadStringOrToken(byte firstByte, DataInput stream) throws IOException
  {
    // The first byte has already been read by load(DataInput), so it is passed in to finish
    // decoding the length.
    final long npInt = NmxField.readNPInt(firstByte, stream);
    // A zero length gives BLANK_TOKEN whether or not the tokenized flag is set.
    if (npInt == 0)
    {
      return Token.BLANK_TOKEN;
    }
    else
    {
      if (NmxField.isTokenized(firstByte))
      {
        return loadToken(npInt);
      }
      else
      {
        //string
        byte[] bytes = NmxField.getStringBytes(stream, (int) npInt);
        if (couldBeNumber(bytes))
        {
          try
          {
            return loadNumber(bytes);
          }
          catch (NumberFormatException e1)
          {
            //we'll treat it as a regular old string then.
          }
        }
        if (couldBeBoolean(bytes))
        {
          try
          {
            return loadBoolean(bytes);
          }
          catch (NumberFormatException e1)
          {
            //we'll treat it as a regular old string then.
          }
        }
        if (couldBeTime(bytes))
        {
          try
          {
            return loadTime(bytes);
          }
          catch (ParseException e1)
          {
            //we'll treat it as a regular old string then.
          }
        }
        return loadString(bytes);
      }
    }//else
  }//loadStringorToken(byte, DataInput)

  /**
   * Checks if c is likely to represent a number as the first character in a string.
   * @see #couldBeNumber(byte[])
   */
  private static boolean couldBeNumber(String string)
  {
    if (string.length() > 0)
    {
      final char c = string.charAt(0);
      if ((c >= '0' && c <= '9') || c == '+' || c == '-')
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks if c is likely to represent a number as the first character in a byte[]
   * representing an UTF-8 String.
   */
  private static boolean couldBeNumber(byte[] stringBytes)
  {
    if (stringBytes.length > 0)
    {
      final byte c = stringBytes[0];
      if ((c >= '0' && c <= '9') || c == '+' || c == '-')
      {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Time is right at the start of the data, so we check for 1 or 2 and the presence of - later on.
   */
  private static boolean couldBeTime(byte[] stringBytes)
  {
    // Accepts text that starts with '1' or '2' and has '-' at position 4, as in "2010-05-01".
    if (stringBytes.length > 4)
    {
      final byte c = stringBytes[0];
      if (c >= '1' && c <= '2' && stringBytes[4] == '-')
      {
        return true;
      }
    }
    return false;
  }

  private static boolean couldBeTime(String string)
  {
    if (string.length() > 4)
    {
      final char c = string.charAt(0);
      if (c >= '1' && c <= '2' && string.charAt(4) == '-')
      {
        return true;
      }
    }
    return false;
  }

  /**
   * @param guts byte[] holding the length of the string to follow and optionally a token byte.
   */
  private static NmxField loadStringOrToken(byte[] guts, int index)
  {
    final long npInt = NmxField.readNPInt(guts,index);
    if (NmxField.isTokenized(guts[index]))
    {
      return loadToken(npInt );
    }
    else
    {
      //string or string type
      byte[] stringBytes = NmxField.getStringBytes(guts, index + NmxField.getByteSize(npInt), (int) npInt);
      if (couldBeNumber(stringBytes))
      {
        try
        {
          return loadNumber(stringBytes);
        }
        catch (NumberFormatException e1)
        {
          //we'll treat it as a regular old string then.
        }
      }
      if (couldBeBoolean(stringBytes))
      {
        try
        {
          return loadBoolean(stringBytes);
        }
        catch (NumberFormatException e1)
        {
          //we'll treat it as a regular old string then.
        }
      }
      if (couldBeTime(stringBytes))
      {
        try
        {
          return loadTime(stringBytes);
        }
        catch (ParseException e1)
        {
          //we'll treat it as a regular old string then.
        }
      }
      return loadString(stringBytes);
    }
  }

	/**
	* One method for loading from a token number.
	* first checks the dictionary for known tokens otherwise makes a new lookup token for the 
	* given token number.
	*/
  public static NmxField loadToken(final long tokenNumber )
	{

    // Known numbers share the dictionary instance. An unknown number always gets a new
    // LookupToken.
    final NmxField token = Token.getDefaultDictionary().getToken(tokenNumber);
		if( token != null )
		{
			return token;
		}
		else
		{
			return new LookupToken( tokenNumber );
		}
	}//loadToken

  private static NmxNumber loadNumber(byte[] stringBytes) throws NumberFormatException
  {
    String string = NmxField.readString(stringBytes, 0, stringBytes.length);
    return loadNumber(string);
  }
  /**
   * @throws NumberFormatException if the String is not a number.
   */
  private static NmxNumber loadNumber(String string)
  {
    try
    {
      // Unlike loadNmxNumber, wire values are not narrowed: they are always a long or a double. A
      // Double parse failure escapes as NumberFormatException, which the callers catch.
      long number = Long.parseLong(string);
      return new NmxNumber(number);

    }
    catch (NumberFormatException e)
    {
      double number = Double.parseDouble(string);
      return new NmxNumber(number);
    }
  }

  private static NmxField loadTime(byte[] stringBytes) throws ParseException
  {
    String string = NmxField.readString(stringBytes, 0, stringBytes.length);
    return new NmxTime(string);
  }

  /**
   * Looks to see if this string could be the tokenual representation of a boolean.
   * It will be "true" or "false".
   */
  private static boolean couldBeBoolean(String string)
  {
    if (string.length() > 0)
    {
      final char c = string.charAt(0);
      if (c == 'f' || c == 't' || c == 'F' || c == 'T')
      {
        return true;//it could be either "true" or "false".
      }
    }
    return false;
  }

  private static boolean couldBeBoolean(byte[] stringBytes)
  {
    if (stringBytes.length > 0)
    {
      final byte c = stringBytes[0];
      if (c == 'f' || c == 't' || c == 'F' || c == 'T')
      {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Loads from the given byte array as a boolean value.
   * @param stringBytes the bytes of the string value we are loading.
   */
  private static NmxBoolean loadBoolean(byte[] stringBytes) throws NumberFormatException
  {
    String string = NmxField.readString(stringBytes, 0, stringBytes.length);
    if (string.equalsIgnoreCase("true"))
    {
      return new NmxBoolean(true);
    }
    else if (string.equalsIgnoreCase("false"))
    {
      return new NmxBoolean(false);
    }
    else
    {
      // NumberFormatException is thrown so the callers can use the same
      // catch-and-fall-back-to-string handling as for numbers.
      throw new NumberFormatException("Not an NmxBoolean: " + string);
    }
  }

  /**
   * Just a string.
   */
  private static NmxField loadString(byte[] stringBytes)
  {
    NmxString result = new NmxString(stringBytes);
    // A predefined term that has no token number arrives as its string.
    Token token = Token.getDefaultDictionary().getToken(result.getString());
    if (token != null && !token.isTokenReady())
    {
      return token;
    }
    return result;
  }

}//class NmxFieldFactory
