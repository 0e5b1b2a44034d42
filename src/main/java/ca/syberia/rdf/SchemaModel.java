package ca.syberia.rdf;

/**
 * The schema as a SchemaLocator gives it: the schema triples with their labels and class
 * hierarchy, built once by the locator and shared.
 */
public interface SchemaModel extends Schema
{
}
