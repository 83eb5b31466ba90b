/*
 * An empty abstract base class, so subclasses inherit no state or behaviour from it.
 */
package app.base;

public abstract class ExecutorBase {
}
