package app.service

/**
 * What VpnHolder holds as the current service.
 */
interface ServiceControl
