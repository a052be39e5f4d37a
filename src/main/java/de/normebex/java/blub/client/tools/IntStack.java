/*
 * Fixed-capacity stack of ints in an array, with size as the next free index. Pushing past
 * capacity, or peeking and popping when empty, throws ArrayIndexOutOfBoundsException.
 */
package de.normebex.java.blub.client.tools;

import java.util.Arrays;

public class IntStack {

  private final int[] STACK;
  private int size;

  public IntStack(int size) {
	  STACK = new int[size];
  }

  public int size() {
	  return size;
  }

  public int capacity() {
	  return STACK.length;
  }

  public void clear() {
	  size = 0;
  }

  public boolean empty() {
	  if (size == 0) return true;
	  return false;
  }

  public int peek() {
	  return STACK[size-1];
  }

  public int pop() {
	  return STACK[--size];
  }

  public int push(int i) {
	  STACK[size++] = i;
	  return i;
  }

  @Override
  public String toString(){
	  // Prints the whole array, including slots above size that still hold popped values.
	  return String.format("IntStack(%d) %s", size, Arrays.toString(STACK));
  }
}
