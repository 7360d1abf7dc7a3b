/*
 * Picks the environment a service targets; the tests show each value posting to its own host and
 * path.
 */
package net.velberio.plusnetworking;

/**
 * The environment a service talks to: each has its own base URL and service key.
 */
public enum Ambiente {
    Test,
    Stage,
    Prod
}
