/*
 * Fixed-size circular queue of objects: put stores at head and take reads at tail, each index
 * wrapping to 0 after capacity - 1, and equal indices mean empty.
 */
package com.fenteza.ui.io;

public class RingBuffer
{
    private Object[] buffer;

    int capacity;
    int head;
    int tail;

    public RingBuffer(int capacity)
    {
        this.buffer = new Object[capacity];

        this.head = 0;
        this.tail = 0;

        this.capacity = capacity;
    }

    public RingBuffer()
    {
        this(300);
    }

    public void setCapacity(int capacity)
    {
        this.head = 0;
        this.tail = 0;

        this.capacity = capacity;
    }

    public void put(Object obj)
    {
        buffer[head] = obj;

        // Example with capacity 3: head goes 0, 1, 2, then back to 0.
        if (head >= (capacity - 1))
        {
            head = 0;
        }
        else
        {
            head++;
        }

        obj = null;
    }

    public Object take()
    {
        Object obj = buffer[tail];

        if (tail >= (capacity - 1))
        {
            tail = 0;
        }
        else
        {
            tail++;
        }

        return obj;
    }

    public boolean isEmpty()
    {
        return (tail == head);
    }

    /**
     * Returns what take would return, without moving tail.
     */
    public Object peek()
    {
        return buffer[tail];
    }
}
