/*
 * Jackson fills this page from JSON by key name, putting the notification list and paging data in
 * fields and skipping keys it does not name.
 */
package de.torralix.fleetbutler_sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

import java.util.List;

/**
 * One page of the user's app notifications.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppUserNotificationResponse extends BaseModel {

    /**
     * Stays null when the key is absent, so check before iterating.
     */
    @JsonProperty("notifications")
    public List<AppUserNotification> notifications;

    @JsonProperty("pagination")
    public Pagination pagination;
}
