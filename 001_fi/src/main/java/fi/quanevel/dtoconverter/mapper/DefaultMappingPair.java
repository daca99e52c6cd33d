/*
 * Pairs two mapped properties and decides whether a value may flow between them in either
 * direction.
 */
package fi.quanevel.dtoconverter.mapper;

import fi.quanevel.dtoconverter.annotation.DtoConversionDetails;

import java.io.Serializable;

/**
 * Default immutable {@link MappingPair} implementation.
 */
public class DefaultMappingPair implements MappingPair, Serializable
{

  private static final long serialVersionUID = -3034402744616937151L;

  private final MappedProperty from;

  private final MappedProperty to;

  public DefaultMappingPair(MappedProperty from, MappedProperty to)
  {
    this.from = from;
    this.to = to;
  }

  @Override
  public MappedProperty getFrom()
  {
    return from;
  }

  @Override
  public MappedProperty getTo()
  {
    return to;
  }

  @Override
  public boolean isMapped()
  {
    DtoConversionDetails f = from.getDetails();
    DtoConversionDetails t = to.getDetails();
    // Neither side may be skipped, and one side must export while the other imports. Because the
    // check is symmetric, reverse() gives the same answer: for example, from exported and to
    // imported counts as mapped even when to does not export.
    return !f.isSkip() && !t.isSkip()
      && ((f.isExported() && t.isImported()) || (t.isExported() && f.isImported()));
  }

  @Override
  public MappingPair reverse()
  {
    // Swaps the ends only, and the same two property objects are reused.
    return new DefaultMappingPair(to, from);
  }

  @Override
  public String getShortDescription()
  {
    return from.getShortDescription() + " -> " + to.getShortDescription();
  }
}
