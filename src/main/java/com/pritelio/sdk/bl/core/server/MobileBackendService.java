/*
 * Declares the calls the client can make to the mobile backend, and every method returns a
 * non-null ServiceCall typed by the expected response model. No method sends a request itself:
 * each one only describes one, and the returned ServiceCall is what a caller acts on. The calls
 * cover service and player certificates, player enrollment, MPC message polling, broadcast and
 * acknowledgement, add-device and MPC setup requests with their stop calls, key backup and
 * retrieval, takeover, recovery state, client version and log upload. Several calls reuse one body
 * type, which ties their inputs together.
 */
package com.pritelio.sdk.bl.core.server;

import com.pritelio.sdk.bl.core.mpc.MPCBroadcastMessage;
import com.pritelio.sdk.bl.core.mpc.MPCMessage;
import com.pritelio.sdk.bl.core.server.models.AddDeviceSetupMessage;
import com.pritelio.sdk.bl.core.server.models.AddDeviceSetupRequestsBody;
import com.pritelio.sdk.bl.core.server.models.BackupKeyBody;
import com.pritelio.sdk.bl.core.server.models.BroadcastMPCMessageResponse;
import com.pritelio.sdk.bl.core.server.models.CertificatesResponse;
import com.pritelio.sdk.bl.core.server.models.ClientVersionBody;
import com.pritelio.sdk.bl.core.server.models.CloudCosignerCertificateResponse;
import com.pritelio.sdk.bl.core.server.models.EncryptedKeyResponse;
import com.pritelio.sdk.bl.core.server.models.EnrollPlayerResponse;
import com.pritelio.sdk.bl.core.server.models.GetAllKeysResponse;
import com.pritelio.sdk.bl.core.server.models.GetBackupResponse;
import com.pritelio.sdk.bl.core.server.models.MPCAddDeviceRequestBody;
import com.pritelio.sdk.bl.core.server.models.MPCAddDeviceRequestResponse;
import com.pritelio.sdk.bl.core.server.models.MPCMessageRequestBody;
import com.pritelio.sdk.bl.core.server.models.MPCSetupRequestBody;
import com.pritelio.sdk.bl.core.server.models.MPCSetupRequestResponse;
import com.pritelio.sdk.bl.core.server.models.PlayerBody;
import com.pritelio.sdk.bl.core.server.models.ProvisionAddDeviceSetupRequestBody;
import com.pritelio.sdk.bl.core.server.models.RequestAddDeviceSetupResponse;
import com.pritelio.sdk.bl.core.server.models.StopAddDeviceSetupRequestsBody;
import com.pritelio.sdk.bl.core.server.models.StopMpcKeySetupBody;
import com.pritelio.sdk.bl.core.server.models.SuccessResponse;
import com.pritelio.sdk.bl.core.server.models.TakeoverRequestBody;
import com.pritelio.sdk.bl.core.server.models.TakeoverResponse;
import com.pritelio.sdk.bl.core.server.models.UploadLogsRequestBody;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public interface MobileBackendService {

    @NotNull
    ServiceCall<CertificatesResponse> getServiceCertificates();

    @NotNull
    ServiceCall<EnrollPlayerResponse> enrollPlayer(@NotNull final PlayerBody playerBody);

    /**
     * The result is typed as a raw String rather than a response model, so any parsing of the
     * certificate is left to the caller.
     */
    @NotNull
    ServiceCall<String> getPlayerCertificate(@NotNull final String playerId);

    @NotNull
    ServiceCall<ArrayList<AddDeviceSetupMessage>> getAddDeviceSetupRequests(@NotNull final AddDeviceSetupRequestsBody requestsBody);

    /**
     * Uses the same MPCMessageRequestBody as pollAddDeviceMessage and ackMPCMessage, so a single
     * body can fetch a message and then acknowledge it.
     */
    @NotNull
    ServiceCall<MPCMessage> pollMPCMessage(@NotNull final MPCMessageRequestBody requestBody);

    /**
     * Broadcast sends an MPCBroadcastMessage body and gets a BroadcastMPCMessageResponse, unlike
     * the poll calls, which share a request body type.
     */
    @NotNull
    ServiceCall<BroadcastMPCMessageResponse> broadcastMPCMessage(@NotNull final MPCBroadcastMessage body);

    @NotNull
    ServiceCall<AddDeviceSetupMessage> pollAddDeviceMessage(@NotNull final MPCMessageRequestBody requestBody);

    @NotNull
    ServiceCall<SuccessResponse> ackMPCMessage(@NotNull final MPCMessageRequestBody requestBody);

    @NotNull
    ServiceCall<SuccessResponse> sendClientVersion(@NotNull final ClientVersionBody requestBody);

    @NotNull
    ServiceCall<SuccessResponse> uploadLogs(@NotNull final UploadLogsRequestBody requestBody);

    @NotNull
    ServiceCall<SuccessResponse> requestProvisionAddDeviceSetup(@NotNull final ProvisionAddDeviceSetupRequestBody requestBody);

    @NotNull
    ServiceCall<SuccessResponse> stopAddDeviceSetup(@NotNull final StopAddDeviceSetupRequestsBody requestBody);

    /**
     * Takes no body, unlike stopMpcKeySetup, which needs a StopMpcKeySetupBody, so nothing
     * identifies a particular setup here.
     */
    @NotNull
    ServiceCall<SuccessResponse> stopMpcDeviceSetup();

    @NotNull
    ServiceCall<MPCSetupRequestResponse> requestMpcSetup(@NotNull final MPCSetupRequestBody requestBody);

    @NotNull
    ServiceCall<MPCAddDeviceRequestResponse> requestMpcAddDevice(@NotNull final MPCAddDeviceRequestBody requestBody);

    @NotNull
    ServiceCall<SuccessResponse> backupKeys(@NotNull final BackupKeyBody requestBody);

    /**
     * Returns a list of EncryptedKeyResponse, while getBackup returns a single GetBackupResponse,
     * so switching callers changes the result type as well.
     */
    @kotlin.Deprecated(message = "Use getBackup instead")
    @NotNull
    ServiceCall<ArrayList<EncryptedKeyResponse>> getBackedUpKeys();

    @NotNull
    ServiceCall<GetBackupResponse> getBackup();

    @NotNull
    ServiceCall<ArrayList<GetAllKeysResponse>> getAllKeys();

    @NotNull
    ServiceCall<CloudCosignerCertificateResponse> getCloudCosignerCertificate();

    /**
     * Sends the same BackupKeyBody type as backupKeys, so one body model serves both uploads.
     */
    @NotNull
    ServiceCall<SuccessResponse> sendMPCPublicKeys(@NotNull final BackupKeyBody requestBody);

    @NotNull
    ServiceCall<SuccessResponse> stopMpcKeySetup(@NotNull final StopMpcKeySetupBody body);

    @NotNull
    ServiceCall<TakeoverResponse> requestEndUserTakeover(@NotNull final TakeoverRequestBody takeoverRequestBody);

    /**
     * Like requestAddDeviceSetup, this takes no arguments and relies only on whatever the
     * ServiceCall carries.
     */
    @NotNull
    ServiceCall<SuccessResponse> enterRecoveryState();

    @NotNull
    ServiceCall<RequestAddDeviceSetupResponse> requestAddDeviceSetup();

}
