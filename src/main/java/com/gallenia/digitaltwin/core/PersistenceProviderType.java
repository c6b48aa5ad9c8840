package com.gallenia.digitaltwin.core;

/**
 * Persistence stores a model can use.
 */
public enum PersistenceProviderType {
    /**
     * A model without persistence gets a null type, not one of these constants.
     */
    AzureDigitalTwinsService, CosmosDb, DynamoDb, SQLite, SQLServer
}
