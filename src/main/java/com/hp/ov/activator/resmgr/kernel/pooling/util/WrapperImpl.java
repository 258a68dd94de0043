package com.hp.ov.activator.resmgr.kernel.pooling.util;

public class WrapperImpl<T>
  implements Wrapper {

  /** Constructs a new wrapper object, that wraps the input argument */
  public WrapperImpl(T oWrapped) {
    this.wrapped = oWrapped;
  }

  /**
   * Initializes the wrapped object. Could be non null, with the same object, or null for
   * deferred construction.
   */
  public void initWrapped(T oWrapped)
    throws WrappingException {
    // Only the first non-null value sticks; passing the same instance again is a no-op.
    if (this.wrapped == null || this.wrapped == oWrapped) {
      this.wrapped = oWrapped;
    }
    else {
      throw new WrappingException("Already initialized: " + this.wrapped + "; wrapped: "
                                  + oWrapped);
    }
  }

  /** @return the wrapped object */
  public T getWrapped() {
    return wrapped;
  }

  /** @see java.sql.Wrapper#unwrap(Class) */
  public <NT> NT unwrap(Class<NT> clazz)
    throws Exception {
    // Checked in order: this wrapper, then the wrapped object, then delegation to a nested Wrapper
    // or java.sql.Wrapper.
    if (clazz.isAssignableFrom(getClass())) {
      return (NT) this;
    }
    // A null wrapped object maps to void.class, so only a request for void matches, returning
    // null; any other class then ends in WrappingException.
    if (clazz.isAssignableFrom(getWrapped() == null ? void.class : getWrapped().getClass())) {
      return (NT) getWrapped();
    }
    if ((getWrapped() != null) && (Wrapper.class.isAssignableFrom(getWrapped().getClass()))) {
      return ((Wrapper) getWrapped()).unwrap(clazz);
    }
    if ((getWrapped() != null) && (java.sql.Wrapper.class.isAssignableFrom(getWrapped().getClass()))) {
      return ((java.sql.Wrapper) getWrapped()).unwrap(clazz);
    }
    throw new WrappingException(clazz.getName());
  }

  /** @see Object#equals(Object) */
  public boolean equals(Object obj) {
    // A wrapper equals another wrapper of an equal object, and also the bare wrapped object
    // itself; hashCode follows the wrapped object to stay consistent.
    Object other = (obj instanceof WrapperImpl<?>) ? ((WrapperImpl<?>) obj).getWrapped() : obj;
    return (obj != null) && ((getWrapped() == null) ? (other == null) : getWrapped().equals(other));
  }

  /** @see Object#hashCode() */
  public int hashCode() {
    return getWrapped() == null ? 0 : getWrapped().hashCode();
  }

  /** @see Object#toString() */
  public String toString() {
    return String.valueOf(getWrapped());
  }

  /** The wrapped object */
  private T  wrapped;
}
