/*
 * Converts Android satellite status objects into lists of TrackSatellite records. The GnssStatus
 * overload reads data only on API 24 and above, and the GpsStatus overload only below API 24. Both
 * return an empty list for null input or when running on the other API level. An exception during
 * reading is logged and reported, not thrown, and the satellites read before it are kept.
 */
package com.Allabex;

import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.os.Build;
import android.util.Log;

import com.Allabex.Analytics.UsageReporting;
import com.Allabex.Tracking.Generated.TrackSatellite;

import java.util.ArrayList;
import java.util.Iterator;

public final class GNSSStatusExtenstionsKt
{
    public static final String TAG = "GNSSStatusExtenstion";

    /**
     * Reads each satellite by index. Frequency is -1.0 when unknown, and constellation types this
     * switch doesn't list become "Unknown".
     */
    public static final ArrayList<TrackSatellite> toSatellites(GnssStatus status)
    {
        ArrayList localArrayList = new ArrayList();
        if (status != null)
        {
            try
            {
                // GnssStatus needs API 24, so on older devices the list stays empty even for a
                // non-null status.
                if (Build.VERSION.SDK_INT >= 24)
                {
                    int numberSats = status.getSatelliteCount();

                    for (int index = 0; index < numberSats; ++index)
                    {
                        double azimuth = (double) status.getAzimuthDegrees(index);
                        double cnoDbHz = (double) status.getCn0DbHz(index);
                        double elevation = (double) status.getElevationDegrees(index);
                        double svid = (double) status.getSvid(index);
                        boolean used = status.usedInFix(index);
                        // Carrier frequency needs API 26. On API 25 every satellite gets -1.0, and
                        // on newer levels a satellite without a carrier frequency also gets -1.0.
                        double frequency = Build.VERSION.SDK_INT < 26 ?
                                -1.0D : (status.hasCarrierFrequencyHz(index) ? status.getCarrierFrequencyHz(index) : -1.0D);
                        String constellationString;
                        switch (status.getConstellationType(index))
                        {
                            case GnssStatus.CONSTELLATION_BEIDOU:
                                constellationString = "Beidou";
                                break;
                            case GnssStatus.CONSTELLATION_GALILEO:
                                constellationString = "Galileo";
                                break;
                            case GnssStatus.CONSTELLATION_GLONASS:
                                constellationString = "Glonass";
                                break;
                            case GnssStatus.CONSTELLATION_GPS:
                                constellationString = "Gps";
                                break;
                            case GnssStatus.CONSTELLATION_QZSS:
                                constellationString = "QZSS";
                                break;
                            case GnssStatus.CONSTELLATION_SBAS:
                                constellationString = "SBAS";
                                break;
                            case GnssStatus.CONSTELLATION_UNKNOWN:
                            default:
                                constellationString = "Unknown";
                                break;
                        }

                        // Both overloads pass arguments in the same order: svid, used,
                        // constellation, azimuth, frequency, signal strength, elevation.
                        localArrayList.add(new TrackSatellite(svid, used, constellationString, azimuth, frequency, cnoDbHz, elevation));
                    }
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "NPE encountered when transcribing a GNSSStatus object into an array of satellites.");
                UsageReporting.reportNonFatalExceptionSilently(e);
            }
        }
        return localArrayList;
    }

    /**
     * Older devices report SNR, which is stored in the same field as the carrier-to-noise density,
     * and PRN, which is used as the svid. Frequency is always -1.0, and the constellation is
     * inferred from the PRN range.
     */
    public static final ArrayList<TrackSatellite> toSatellites(GpsStatus status)
    {
        double frequency;
        ArrayList localArrayList = new ArrayList();
        if (status != null)
        {
            try
            {
                // Runs only below API 24; newer devices go through the GnssStatus overload.
                if (Build.VERSION.SDK_INT < 24)
                    {
                    Iterator satelliteGroup = status.getSatellites().iterator();
                    while (satelliteGroup.hasNext())
                        {
                        GpsSatellite item = (GpsSatellite) satelliteGroup.next();
                        double azimuth = (double) item.getAzimuth();
                        double cnoDbHz = (double) item.getSnr();
                        double elevation = (double) item.getElevation();
                        double svid = (double) item.getPrn();
                        boolean used = item.usedInFix();
                        // The comparisons are strict: PRN 70 gives "Glonass", while PRN 65, PRN 88
                        // and PRN 12 give "Gps".
                        boolean isGLONASS = svid > (double) 65 && svid < (double) 88;
                        frequency = -1.0D;
                        String constellationString;
                        if (isGLONASS)
                            {
                        constellationString = "Glonass";
                    }
                        else
                            {
                        constellationString = "Gps";
                    }
                        localArrayList.add(new TrackSatellite(svid, used, constellationString, azimuth, frequency, cnoDbHz, elevation));
                }
                }

            }
            catch (Exception e)
            {
                Log.e(TAG, "NPE encountered when transcribing a GPSStatus object into an array of satellites.");
                UsageReporting.reportNonFatalExceptionSilently(e);
            }

        }

        return localArrayList;
    }
}
