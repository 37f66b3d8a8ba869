/*
 * Splits text into tokens separated by any character of a delimiter set, and can return each
 * delimiter as its own one-character token. Text comes from a string or from a stream read as
 * two-byte little-endian characters. Stream and setText input use tab, newline, carriage return
 * and form feed, while the one-string constructor adds space. hasMoreTokens and nextToken share
 * the scan position, and nextInt and nextByte parse the next token as a number.
 */
package com.fenteza.ui.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.NoSuchElementException;

public class StringScanner
{
    private int currentPosition;

    /**
     * Start of the next token as found by hasMoreTokens, or -1 when none is cached.
     */
    private int nextStart;

    private int maxPosition;

    private String text;

    private String delimiters;

    private boolean returnDelimiters;

    /**
     * Largest delimiter code, so characters above it are rejected without an indexOf search; with
     * "\t\n\r\f" it is '\r' (13), so any letter or digit fails the cheap test.
     */
    private char maxDelimiter;

    private boolean delimSkipped;

    public StringScanner()
    {
    }

    private void findMaxDelimiter()
    {
        int m = 0;

        if (this.delimiters == null)
        {
            this.maxDelimiter = 0;
        }
        else
        {
            for (int i = 0; i < this.delimiters.length(); i++)
            {
                char c = this.delimiters.charAt(i);

                if (m < c)
                {
                    m = c;
                }
            } // end of for
            
            this.maxDelimiter = (char) m;
        }
    }

    public void loadStream(InputStream inputStream) throws IOException
    {
        StringBuffer sb = new StringBuffer();
        byte[] chr = new byte[2];
        // skip the first two bytes
        inputStream.read(chr);

        // write whole stream into string buffer
        while (inputStream.read(chr) != -1)
        { // convert 2 bytes (little endian) as 1 char
            // Example: bytes 0x41 then 0x00 give 0x00 * 256 + 0x41 = 0x0041; the mask keeps a low
            // byte such as 0xE9, read as -23, from turning negative.
            sb.append((char)(((char)(chr[1] * 256)) + ((char) (chr[0] & 0xFF)))); 
        }

        inputStream.close();
        currentPosition = 0;
        nextStart = -1;
        delimSkipped = false;
        // append a delimiter so that the last token is terminated as well
        text = new String(sb.append("\t"));
        maxPosition = text.length();
        delimiters = "\t\n\r\f";
        returnDelimiters = false;

        findMaxDelimiter();
    }

    /**
     * The text is used as given, with no trailing tab added, and space is not a delimiter.
     */
    public void setText(String str) throws IOException
    {
        currentPosition = 0;
        nextStart = -1;
        delimSkipped = false;
        this.text = str;
        maxPosition = text.length();
        delimiters = "\t\n\r\f";
        returnDelimiters = false;

        findMaxDelimiter();
    }

    public StringScanner(String str, String delim, boolean returnDelim)
    {
        currentPosition = 0;
        nextStart = -1;
        delimSkipped = false;
        text = str;
        maxPosition = str.length();
        delimiters = delim;
        returnDelimiters = returnDelim;

        findMaxDelimiter();
    }

    public StringScanner(String str, String delim)
    {
        this(str, delim, false);
    }

    /**
     * This default set includes space, unlike the stream and setText paths.
     */
    public StringScanner(String str)
    {
        this(str, " \t\n\r\f", false);
    }

    public StringScanner(InputStream inputStream) throws IOException
    {
        StringBuffer sb = new StringBuffer();
        byte[] chr = new byte[2];

        // skip the first two bytes
        inputStream.read(chr);

        // write whole stream into string buffer
        while (inputStream.read(chr) != -1)
        { // convert 2 bytes (little endian) as 1 char
            sb.append((char)(((char)(chr[1] * 256)) + ((char) (chr[0] & 0xFF)))); 
        }

        inputStream.close();
        currentPosition = 0;
        nextStart = -1;
        delimSkipped = false;
        // append a delimiter so that the last token is terminated as well
        text = new String(sb.append("\t"));
        maxPosition = text.length();
        delimiters = "\t\n\r\f";
        returnDelimiters = false;

        findMaxDelimiter();
    }

    /**
     * Restarts at the beginning with the same text and delimiters.
     */
    public void rewind()
    {
        currentPosition = 0;
        nextStart = -1;
    }

    public String getText()
    {
        return this.text;
    }

    private int skipDelimiters(int startPos)
    {
        if (delimiters == null)
        {
            throw new NullPointerException();
        }

        int position = startPos;

        // With returnDelimiters the loop never runs, so delimiters are not skipped and come back
        // as tokens from scanToken.
        while (!returnDelimiters && position < maxPosition)
        {
            char c = text.charAt(position);

            if ((c > maxDelimiter)
                    || (delimiters.indexOf(c) < 0))
            {
                break;
            }

            position++;
        }

        return position;
    }

    private int scanToken(int startPos)
    {
        int position = startPos;

        while (position < maxPosition)
        {
            char c = text.charAt(position);

            if ((c <= maxDelimiter)
                    && (delimiters.indexOf(c) >= 0))
            {
                break;
            }

            position++;
        }

        // A zero-length scan means it started on a delimiter, which then becomes the token.
        // Example with delimiter "," on "a,b": the tokens are "a", "," and "b".
        if (returnDelimiters && (startPos == position))
        {
            char ch = text.charAt(position);

            if ((ch <= maxDelimiter)
                    && (delimiters.indexOf(ch) >= 0))
            {
                position++;
            }

        }

        return position;
    }

    public boolean hasMoreTokens()
    {
        // Caches where the next token starts, so the following nextToken need not scan again; with
        // a trailing tab, only delimiters remain after the last token and this returns false.
        nextStart = skipDelimiters(currentPosition);
        
        return (nextStart < maxPosition);
    }

    public String nextToken()
    {
        // set current pos. to first or next token

        currentPosition = ((nextStart >= 0) && (!delimSkipped)) ? nextStart
                : skipDelimiters(currentPosition);
        delimSkipped = false;
        // The cached start is used only once; later calls scan from currentPosition unless
        // hasMoreTokens runs again.
        nextStart = -1;

        // Reached when only delimiters remain, the same case in which hasMoreTokens returns false.
        if (currentPosition >= maxPosition)
        {
            throw new NoSuchElementException();
        }

        int start = currentPosition;

        // set current position as ending of found token
        currentPosition = scanToken(currentPosition);

        return text.substring(start, currentPosition);
    }

    public int nextInt()
    {
        // A token that is not a decimal int makes parseInt throw NumberFormatException.
        return Integer.parseInt(this.nextToken());
    }

    public byte nextByte()
    {
        // Byte.parseByte accepts only -128 to 127, so a token such as "200" throws
        // NumberFormatException.
        return Byte.parseByte(this.nextToken());
    }
}
