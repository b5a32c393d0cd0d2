package com.garvador;

/**
 * Static helpers shared by every screen: number and date conversion, lists, dialogs, files and mail.
 */
public class Util {

    // ---- Strings and numbers ----


    // ---- Lists, arrays and HTML ----


    // ---- Dates ----


    // ---- Dialogs and views ----


    // ---- Files, mail, network and preferences ----


}
