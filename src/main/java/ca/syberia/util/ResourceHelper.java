package ca.syberia.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Helps locate resources by using a class loader to locate
 * the absolute file location.
 */
public class ResourceHelper {

  private final static String JAR_PROTOCOL = "jar"; 

  /**
   * Only supplies the class whose package resolves relative names and whose loader finds them.
   */
  private final static ResourceHelper instance = new ResourceHelper();

  /**
   * Helps locate resources by using a class loader to get a URL a file reference. 
   * If a relative name cannot be found, it is looked up again as an absolute name.
   * Example: for a file at ${classpath_root}/config/ServiceTypes.properties
   * specify the resource as "config/ServiceTypes.properties"
   * @param resource name
   * @return a URL for the resource, or null if it cannot be found
   */
  public static URL getResource(String resource) {
    // A name without a leading '/' is first looked up relative to this class's package, then from
    // the class-path root.
    URL url = instance.getClass().getResource(resource);
    if (url == null && resource.charAt(0) != '/') {
      url = instance.getClass().getResource('/'+resource);
    }
    return url;
  }

  public static byte[] getContents(String resource) throws IOException {
    URL url = getResource(resource);
    if (url == null) {
      // A missing resource gives an empty array, not an exception.
      return new byte[0];
    } else {
      return getContents(url);
    }
  }

  public static byte[] getContents(URL url) throws IOException {
    InputStream stream = url.openConnection().getInputStream();
    ByteArrayOutputStream content = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int count;
    while ((count = stream.read(buffer)) != -1) {
      content.write(buffer, 0, count);
    }
    stream.close();
    return content.toByteArray();
  }

  public static Map getContentsOfFiles(final String dir) throws IOException {
    URL url = getResource(dir);
    // A resource found in a jar is read from the jar. Otherwise the URL's file path, or dir itself
    // when nothing was found, is read as a directory.
    if ((url != null) && (url.getProtocol().equals(JAR_PROTOCOL)))  {
      return (getContentsOfFilesFromJar(dir,url));
    } else {
      String file = (url == null)  ? dir : URLDecoder.decode(url.getFile().replace("+", "%2B"), "UTF-8");
      return loadContentsFromDirectory(new File(file));
    }
  }

  /**
   * Keys here are bare file names, whereas the jar path keys by full entry name. Subdirectories
   * and unreadable files are left out, and an invalid directory gives null.
   */
  private static Map loadContentsFromDirectory(File dir) {
    if (dir.exists() && dir.isDirectory()) {
      File files[] = dir.listFiles();
      Map result = new HashMap(files.length);
      for(int i=0; i<files.length; ++i) {
        byte contents[] = getContents(files[i]);
        if (contents != null) {
          result.put(files[i].getName(), contents);
        }
      }
      return result;
    } else if (dir.getName().startsWith("/") || dir.getName().startsWith("\\")) {
      File newDir = new File(dir.getName().substring(1));
      return loadContentsFromDirectory(newDir);
    } else {
      Log.error ( "ResourceHelper", 1, "Schema directory " +
                  dir.getAbsolutePath() + " is invalid!" );
      return null;
    }
  }

  private static byte[] getContents(File file) {
    if (file.isFile()) {
      try {
        FileInputStream stream = new FileInputStream(file);
        byte[] contents = new byte[stream.available()];
        stream.read(contents);
        stream.close();
        return contents;
      } catch (IOException e) {
        Log.warning ( "ResourceHelper", 3, "Could not get contents of: " + file, 
                      e );
        return null;
      }
    }
    return null;
  }

  protected static Map getContentsOfFilesFromJar(String dir, URL url) throws IOException {
    // Keeps the jar part up to and including '!': "jar:file:/a/b.jar!/config" gives
    // "jar:file:/a/b.jar!". loadContentsFromJarEntry then adds "/" and the entry name.
    String jarUrl = url.toString().substring(0,url.toString().indexOf('!')+1);
    String filter = dir;
    // Jar entry names have no leading '/', so the filter must not have one either.
    if (dir.startsWith("/")) {
      filter = dir.substring(1);
    }
    JarURLConnection connection = (JarURLConnection)url.openConnection();
    JarFile jarFile = connection.getJarFile();
    Map result = new HashMap();
    Enumeration e = jarFile.entries();
    while (e.hasMoreElements()) {
      JarEntry entry = (JarEntry)e.nextElement();
      if (!entry.isDirectory()) {
        String name = entry.getName();
        // This is a plain prefix test, so files in nested folders are included, as is any entry
        // whose name merely starts with the same text. The length check drops the entry equal to
        // the prefix.
        if (name.startsWith(filter) && name.length() > filter.length()) {
          byte contents[] = loadContentsFromJarEntry(jarUrl, entry);
          result.put(entry.getName(), contents);
        }
      }
    }
    return result;
  }

  private static byte[] loadContentsFromJarEntry(String parentURL, JarEntry entry) throws IOException {
    URL url = new URL(parentURL + '/' + entry.getName());
    return getContents(url);
  }

}
