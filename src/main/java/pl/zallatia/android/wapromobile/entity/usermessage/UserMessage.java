/*
 * Holds one user message with its date, body and integer status, plus a read flag that is kept
 * only on the object and is not a constructor argument. setReaded ties that flag to the stored
 * status and saves the message, and static find loads a message by its MessageId identity.
 */
package pl.zallatia.android.wapromobile.entity.usermessage;

import ZallaTia.Common.Entity.Entity;
import ZallaTia.Common.Entity.EntityIdentity;
import java.util.Date;
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement;
import pl.zallatia.android.wapromobile.entity.EntityType;
import pl.zallatia.android.wapromobile.repository.usermessage.UserMessageRepository;

/**
 * Message sent to the user from the server.
 */
public class UserMessage extends BasePersistanceEntityElement {
	private static final Entity _entity = new Entity(EntityType.UserMessage.getValue());
	private Integer _messageId;
	private Date _messageDate;
	private String _messageBody;
	private Integer _status;
	/**
	 * Not set by the constructor, so it is null until setReaded is called.
	 */
	private Boolean _readed;

	public UserMessage() {
		super(_entity);
	}

	public UserMessage(final Integer messageId, final Date messageDate, final String messageBody, final Integer status) {
		this();
		setIdentity(new EntityIdentity("MessageId", messageId));
		_messageId = messageId;
		_messageDate = messageDate;
		_messageBody = messageBody;
		_status = status;
	}

	public Integer getMessageId() {
		return _messageId;
	}

	public void setMessageId(final Integer value) {
		_messageId = value;
	}

	public Date getMessageDate() {
		return _messageDate;
	}

	public void setMessageDate(final Date value) {
		_messageDate = value;
	}

	public String getMessageBody() {
		return _messageBody;
	}

	public void setMessageBody(final String value) {
		_messageBody = value;
	}

	public Integer getStatus() {
		return _status;
	}

	public void setStatus(final Integer value) {
		_status = value;
	}

	public Boolean getReaded() {
		return _readed;
	}

	/** Opening a message marks it read (Status 1) in the database. */
	public void setReaded(final Boolean value) {
		_readed = value;
		// Only true triggers a save, and only when the status is not already 1; e.g. status 0
		// becomes 1 and is saved, a second call with true saves nothing, and false or null leaves
		// the status untouched.
		if (Boolean.TRUE.equals(value) && !Integer.valueOf(1).equals(_status)) {
			_status = 1;
			modified();
			persist();
		}
	}

	public static UserMessage find(final Integer id) throws Exception {
		return (UserMessage) new UserMessageRepository(null).find(new EntityIdentity("MessageId", id));
	}
}
