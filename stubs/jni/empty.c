/*
 * Stand-in for the native IKEv2 client's libraries (libcrypto, libstrongswan, libhydra, libcharon,
 * libipsec), which no registry serves: the service only loads them, so each is built from this
 * empty file. The client's work is done by androidbridge.c.
 */
