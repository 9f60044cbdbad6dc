package com.selvoro.player;

/**
 * What went wrong, with the message shown when no listener is set.
 */
public enum Error {
	PLAYBACK_FAILED("Não foi possível reproduzir o vídeo."),
	UNSUPPORTED_MEDIA("Este vídeo não é suportado pelo aparelho."),
	VIDEO_NOT_FOUND("Vídeo não encontrado.");

	final String message;

	Error(String message) {
		this.message = message;
	}
}
