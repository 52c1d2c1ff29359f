package com.ralnenor.models;

/**
 * States of the card in the Walker reader that it reports while a transaction runs.
 */
public enum ReaderState
{
    /**
     * The only state reported: a card has been inserted.
     */
    CARD_INSERTED
}
