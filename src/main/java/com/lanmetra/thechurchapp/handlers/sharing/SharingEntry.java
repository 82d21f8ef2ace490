package com.lanmetra.thechurchapp.handlers.sharing;

/**
 * Sharing details of a carousel item. The carousel feed carries none, so the entry stays empty.
 */
public class SharingEntry
{
}
