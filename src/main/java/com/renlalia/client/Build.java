package com.renlalia.client;

/** A build of a city, as the server's citybuildlist gives it. */
public class Build {
}
