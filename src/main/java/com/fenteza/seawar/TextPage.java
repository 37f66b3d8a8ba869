package com.fenteza.seawar;

/**
 * Plain data holder. lineCount is stored separately from lines.
 */
public class TextPage {
    int x;
    int y;
    String[] lines;
    int lineCount;
}
