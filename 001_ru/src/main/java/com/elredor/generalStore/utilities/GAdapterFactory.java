package com.elredor.generalStore.utilities;

public class GAdapterFactory {
}
