/*
 * Enumerates handler kinds as bare constants without fields or methods, so each value carries only
 * its name and ordinal.
 */
package com.lanmetra.thechurchapp.handlers.common;

public enum HandlerType {
    Undefined,
    Structure,
    SubTabs,
    Table,
    Grid,
    Reader,
    CarouselTable,
    MediaDetail,
    EventDetail,
    PlayAudio,
    PlayVideo,
    StreamVideo,
    MoreInfo,
    InternalBrowser,
    ExternalBrowser,
    RSSList,
    PDF,
    Share,
    Bible,
    AppDetail,
    Locations,
    Authentication,
    /**
     * valueOf matches names case-sensitively, so this constant must be looked up with its exact
     * lowercase spelling.
     */
    sPub,
    Email,
    Phone,
    Home,
    Inbox,
    InboxDetail,
    Settings,
    NoHandler
}
