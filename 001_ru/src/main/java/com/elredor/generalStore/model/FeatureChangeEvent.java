package com.elredor.generalStore.model;

public class FeatureChangeEvent {
}
