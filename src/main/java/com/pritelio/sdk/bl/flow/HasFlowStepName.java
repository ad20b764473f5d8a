/*
 * Lets an object report a non-null name for its flow step.
 */
package com.pritelio.sdk.bl.flow;

import org.jetbrains.annotations.NotNull;

public interface HasFlowStepName {

    @NotNull
    String getFlowStepName();

}
