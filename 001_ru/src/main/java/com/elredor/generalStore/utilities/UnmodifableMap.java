package com.elredor.generalStore.utilities;

public class UnmodifableMap<T, U> {
}
