package com.raltaren.eas.resttemplate;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The result of a FindDependencies call, as FindDependencyRes holds it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResponseStatus {
}
