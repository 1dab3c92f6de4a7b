/*
 * A growable list of primitive longs backed by an array that can be longer than size. Only the
 * first size slots are live, and clear just resets size without zeroing them. add and insert call
 * ensureCapacity before writing, and equals and hashCode look only at live slots.
 */
package app.media.util;

import java.util.Arrays;

public final class LongArrayList {

  /**
   * Shared by every list from the no-arg constructor; ensureCapacity recognizes it by identity.
   */
  private static final long[] EMPTY_ARRAY = {};
  private static final int DEFAULT_CAPACITY = 10;

  private long[] elements;
  private int size = 0;

  /**
   * A negative capacity throws NegativeArraySizeException when the array is created.
   */
  public LongArrayList(int capacity) {
    elements = new long[capacity];

  }

  public LongArrayList() {
    elements = EMPTY_ARRAY;

  }

  public int indexOf(long element) {
    for (int i = 0; i < size; i++) {
      if (elements[i] == element) {
        return i;
      }
    }
    return -1;

  }

  public void ensureCapacity(int capacity) {
    long[] elementsCopy = this.elements;
    // The first add on a no-arg list asks for 1 slot, which is raised to 10 here.
    if (elementsCopy == EMPTY_ARRAY && capacity < DEFAULT_CAPACITY) {
      capacity = DEFAULT_CAPACITY;
    }

    if (capacity - elementsCopy.length > 0) {
      // Grow by half of the current length when that is enough.
      int elementsLength = elementsCopy.length;
      int sum = elementsLength + (elementsLength >> 1);

      // With length 10, a need of 11 gives sum 15, so the array grows to 15. A need of 40 keeps
      // 40.
      if (sum - capacity >= 0) {
        capacity = sum;
      }

      final int MAX_ARRAY_SIZE = Integer.MAX_VALUE - 8;

      // overflow-conscious code
      if (capacity - MAX_ARRAY_SIZE > 0) {
        capacity = MAX_ARRAY_SIZE;
      }
      this.elements = Arrays.copyOf(elementsCopy, capacity);
    }
  }

  public void clear() {
    this.size = 0;
  }

  public int size() {
    return this.size;
  }

  public void add(long element) {
    ensureCapacity(size + 1);
    this.elements[this.size++] = element;
  }

  public void insert(int index, long element) {
    if (index < 0 || index > size) {
      throw new IndexOutOfBoundsException();
    }

    ensureCapacity(size + 1);

    // Shifts slots index..size-1 one place right; when index equals size nothing moves and the
    // element is appended.
    System.arraycopy(this.elements, index, this.elements, index + 1, this.size - index);
    this.elements[index] = element;

    this.size++;
  }

  public long get(int index) {
    if (index < 0 || index >= this.size) {
      throw new IndexOutOfBoundsException();
    }

    return this.elements[index];
  }

  public long removeAt(int index) {

    if (index < 0 || index >= this.size) {
      throw new IndexOutOfBoundsException();
    }

    final long[] elements = this.elements;

    final long old = elements[index];

    int numMoved = this.size - index - 1;
    if (numMoved > 0) {
      System.arraycopy(elements, index + 1, elements, index, numMoved);
    }

    // The vacated last slot keeps its old value, but it lies beyond size and is never read.
    this.size--;

    return old;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (!(o instanceof LongArrayList))
      return false;
    LongArrayList other = (LongArrayList) o;
    final int size = this.size;
    if (size != other.size)
      return false;
    long[] otherElements = other.elements;
    // Capacity differences are ignored, so lists with the same live values are equal.
    for (int i = 0; i < size; i++) {
      if (this.elements[i] != otherElements[i]) {
        return false;
      }
    }
    return true;

  }

  @Override
  public int hashCode() {
    int hashCode = 1;
    for (int i = 0; i < size; i++) {
      long element = this.elements[i];
      // Folds each long to an int as Long.hashCode does and combines the results with the
      // multiplier 31, as List.hashCode does.
      hashCode = 31 * hashCode + (int) (element ^ (element >>> 32));
    }
    return hashCode;

  }

}
