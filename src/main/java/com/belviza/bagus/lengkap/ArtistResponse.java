package com.belviza.bagus.lengkap;

/** An artist lookup's answer. */
class ArtistResponse {
}
