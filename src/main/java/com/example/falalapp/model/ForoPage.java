/*
 * Holds one page of forum questions, with the total count and the page numbers.
 */
package com.example.falalapp.model;

import java.util.List;

public class ForoPage {
    public List<ForoPregunta> items;
    public int total;
    public int page;
    public int pages;
}
