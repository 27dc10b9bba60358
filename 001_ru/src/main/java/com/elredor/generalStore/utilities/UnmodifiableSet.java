package com.elredor.generalStore.utilities;

public class UnmodifiableSet<T> {
}
