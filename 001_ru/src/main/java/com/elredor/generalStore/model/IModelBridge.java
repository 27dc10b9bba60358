package com.elredor.generalStore.model;

public interface IModelBridge<T, U, V, W> {
}
