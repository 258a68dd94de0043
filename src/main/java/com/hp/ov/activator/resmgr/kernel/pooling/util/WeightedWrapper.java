package com.hp.ov.activator.resmgr.kernel.pooling.util;

/**
 * This class allows to add a weight attribute to some other class. Useful to
 * sort objects depending of such attribute
 */
public class WeightedWrapper<T>
  implements Comparable<WeightedWrapper<T>> {
  private T     wrapped;
  private Long  weight;

  /** Constructs a weighted wrapped object */
  public WeightedWrapper(T wrapped, Long weight) {
    if (wrapped == null) {
      throw new NullPointerException("WeightedWrapper.init: wrapped");
    }

    this.wrapped = wrapped;
    // The weight may be null here, but getWeight, compareWeighted and hashCode unbox or
    // dereference it, so set it before using any of them.
    this.weight = weight;
  }

  /** @return the wrapped object */
  public T getWrapped() {
    return wrapped;
  }

  /** Sets the wrapped weight */
  public void setWeight(long weight) {
    this.weight = weight;
  }

  /** @return the wrapped weight */
  public long getWeight() {
    return weight;
  }

  /** @return the compare result (negative, positive, zero) to some other weighted object. */
  public int compareWeighted(WeightedWrapper<?> oWeightedWrapper) {
    return weight.compareTo(oWeightedWrapper.weight);
  }

  /** @see Comparable#compareTo(Object) */
  public int compareTo(WeightedWrapper<T> oWeightedWrapper) {
    return compareWeighted(oWeightedWrapper);
  }

  /** @see Object#equals(Object) */
  public boolean equals(Object obj) {
    return (this == obj)
            || ((obj instanceof WeightedWrapper<?>)
                && (compareWeighted((WeightedWrapper<?>) obj) == 0));
  }

  /** @see Object#hashCode() */
  public int hashCode() {
    return weight.hashCode();
  }
}
