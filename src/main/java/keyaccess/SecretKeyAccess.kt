package keyaccess

/** Token a caller must hold to read secret key bytes. */
class SecretKeyAccess
