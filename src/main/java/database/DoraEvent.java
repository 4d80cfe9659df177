package database;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.UUID;

@Entity(tableName = "dora_events")
public class DoraEvent {

	@PrimaryKey(autoGenerate = true)
	@ColumnInfo(name = "id")
	public int eventId;


	@ColumnInfo(name = "expiry_date")
	public long expiryDate;


	@ColumnInfo(name = "name")
	public String eventName;

	@ColumnInfo(name = "type")
	public String eventType;

	@ColumnInfo(name = "value_micros")
	public long valueMicros;

	@ColumnInfo(name = "currency_code")
	public String currencyCode;

	@ColumnInfo(name = "count")
	public int count;

	@ColumnInfo(name = "time_stamp")
	public long timeStamp;

	/**
	 * A new random UUID is assigned whenever an instance is constructed, including rows rebuilt by
	 * getEvents, where the stored value then replaces it.
	 */
	@ColumnInfo(name = "uuid")
	public String uuid = UUID.randomUUID().toString();

	@ColumnInfo(name = "individual_custom_params")
	public String individualCustomParams;

	@ColumnInfo(name = "config_version")
	public String configVersion;
}
