package com.elredor.generalStore.model;

public interface IImmediateFeatureChangeCallback {
}
