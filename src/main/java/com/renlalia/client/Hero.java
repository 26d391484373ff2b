package com.renlalia.client;

/** A hero of the user, as the server's userheros gives it. */
public class Hero {
}
