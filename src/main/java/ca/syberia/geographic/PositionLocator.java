package ca.syberia.geographic;

/**
 * A service locator that knows the position of the instrument it runs on.
 */
public interface PositionLocator
{
    public Position getPosition();
}
