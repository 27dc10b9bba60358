package com.elredor.generalStore.model.transfer;

/**
 * TODO
 */
public interface IGCopyMovePostActions
{
}
