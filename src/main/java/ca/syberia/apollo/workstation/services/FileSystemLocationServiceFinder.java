/*
 * Static lookup that casts the global service locator to FileSystemLocationServiceLocator and
 * returns its location service.
 */
package ca.syberia.apollo.workstation.services;

import ca.syberia.util.GlobalServiceLocator;

public class FileSystemLocationServiceFinder {

  private FileSystemLocationServiceFinder() {
    
  }
  
  public static FileSystemLocationService get () {
    // A locator lacking that interface throws ClassCastException here.
    return ((FileSystemLocationServiceLocator)GlobalServiceLocator.getServiceLocator()).getFileSystemLocationService();
  }
}
