/*
 * Base class whose name is read through getName and set by subclasses through the protected field.
 */
package xmpp;

public abstract class NamedEntity
{
  protected String name;
  
  public String getName()
  {
    return this.name;
  }
}
