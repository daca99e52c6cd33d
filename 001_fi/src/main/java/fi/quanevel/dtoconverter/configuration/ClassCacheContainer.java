package fi.quanevel.dtoconverter.configuration;

/**
 * Interface for anything that uses caches of classes 
 * (such as java.lang.reflect caches).
 *
 */
public interface ClassCacheContainer {

  /**
   * Purge any internal caches related to classes introspection.
   */
  void purgeCaches();
  
}
