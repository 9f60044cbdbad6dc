package com.selvoro.player;

/**
 * The state object PlayerFactory.createState hands out. It carries nothing.
 */
public class Placeholder {
}
