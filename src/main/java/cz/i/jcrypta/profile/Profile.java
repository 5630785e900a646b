/*
 * Holds one profile's settings as plain fields behind the IMutableProfile getters and setters. The
 * constructor takes the name and fills four defaults; every other reference field stays null until
 * a setter runs. Setters assign the passed reference with no checks or copies, so a KeyStore,
 * certificate or File array handed in stays shared with the caller, and getters return those same
 * objects. toString renders the whole state as a multi-line text dump.
 */
package cz.i.jcrypta.profile;

import cz.i.jcrypta.KeyStoreUtils;
import cz.i.jcrypta.cfg.VerifyTimeType;

import iaik.pkcs.pkcs7.IssuerAndSerialNumber;

import java.io.File;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Výchozí implementace {@link IProfile}.
 */
public class Profile implements IMutableProfile
{
	private final static Log log = LogFactory.getLog(Profile.class);
	
	private String name;
	private String parentName;
	private IProfileParams profileParams;
	private X509Certificate recipient;
	
	private ReqKeylen reqKeylen;
	private HashAlg hashAlg;
	
	private String reqEmail;
	private String reqOrgId;
	private String reqICExt;
	private String reqName;
	private String reqOrg;
	private String reqOrgUnit;
	private KeyStore sender;
	private IssuerAndSerialNumber senderIASN;
	private PublicKey senderPubKey;
	private VerifyTimeType verifyTimeType;
	private boolean useOldCRL;

	private String requestID;
	
	private String signWorkDir;
	private String signOutFile;

	private String signSelMask;
	private File[] signSelFiles;
	
	private String signEncWorkDir;
	private String signEncOutFile;
	
	private String signEncSelMask;
	private File[] signEncSelFiles;
	
	/**
	 * Only the name comes from the caller; the defaults are current-time verification, no use of
	 * old CRLs, a 2048 request key length and SHA-256, so a fresh profile reports these four as
	 * non-null until a setter passes null.
	 */
	public Profile(String name)
	{
		this.name = name;
		
		useOldCRL = false;
		verifyTimeType = VerifyTimeType.CURRENT_TIME;

		reqKeylen = ReqKeylen.KEYLEN_2048;
		hashAlg = HashAlg.SHA_256;
	}
	
	/**
	 * Builds one "label = value" line per field in a fixed order, with an empty line between
	 * groups; null fields print as the text null because StringBuffer.append(Object) does so. The
	 * sender KeyStore is rendered through KeyStoreUtils.toStringDetails.
	 */
	public String toString()
	{
		final StringBuffer sb = new StringBuffer();
		sb.append("name = ");
		sb.append(name);
		sb.append("\n");
		
		sb.append("parentName = ");
		sb.append(parentName);
		sb.append("\n");
		
		sb.append("sender = ");
		sb.append(KeyStoreUtils.toStringDetails(sender));
		sb.append("\n");
		
		sb.append("senderIASN = ");
		sb.append(senderIASN);
		sb.append("\n");
		
		sb.append("senderPubKey = ");
		sb.append(senderPubKey);
		sb.append("\n");
		
		sb.append("\n");
		
		sb.append("reqKeylen = ");
		sb.append(reqKeylen);
		sb.append("\n");
		
		sb.append("hashAlg = ");
		sb.append(hashAlg);
		sb.append("\n");
		
		sb.append("reqName = ");
		sb.append(reqName);
		sb.append("\n");
		
		sb.append("reqOrg = ");
		sb.append(reqOrg);
		sb.append("\n");

		sb.append("reqOrgUnit = ");
		sb.append(reqOrgUnit);
		sb.append("\n");
		
		// The label reads reqIC while the value comes from reqOrgId; anything reading this dump
		// must look for that label.
		sb.append("reqIC = ");
		sb.append(reqOrgId);
		sb.append("\n");

		sb.append("reqICExt = ");
		sb.append(reqICExt);
		sb.append("\n");

		sb.append("reqEmail = ");
		sb.append(reqEmail);
		sb.append("\n");
		
		sb.append("\n");
		
		sb.append("recipient = ");
		sb.append(recipient);
		sb.append("\n");
		
		sb.append("\n");
		
		sb.append("verifyTimeType = ");
		sb.append(verifyTimeType);
		sb.append("\n");

		sb.append("useOldCRL = ");
		sb.append(useOldCRL);
		sb.append("\n");
		
		sb.append("profileParams = ");
		sb.append(profileParams);
		sb.append("\n");
		
		sb.append("\n");
		
		sb.append("requestID = ");
		sb.append(requestID);
		sb.append("\n");
		
		sb.append("\n");
		
		sb.append("signWorkDir = ");
		sb.append(signWorkDir);
		sb.append("\n");

		sb.append("signOutFile = ");
		sb.append(signOutFile);
		sb.append("\n");

		sb.append("signSelMask = ");
		sb.append(signSelMask);
		sb.append("\n");

		sb.append("signSelFiles = ");
		// A null array prints null; otherwise only each file's last name element is printed, so
		// files /a/x.txt and /b/y.txt give "x.txt, y.txt" and an empty array leaves nothing after
		// the label.
		if( signSelFiles == null )
		{
			sb.append(signSelFiles);
		}
		else
		{
			for( int i = 0; i < signSelFiles.length; i++ )
			{
				// The separator goes before every element except the first, so no trailing comma
				// appears.
				if( i != 0 ) sb.append(", ");
				sb.append(signSelFiles[i].getName());
			}
		}
		sb.append("\n");

		
		sb.append("\n");

		sb.append("signEncWorkDir = ");
		sb.append(signEncWorkDir);
		sb.append("\n");

		sb.append("signEncOutFile = ");
		sb.append(signEncOutFile);
		sb.append("\n");
		
		sb.append("signEncSelMask = ");
		sb.append(signEncSelMask);
		sb.append("\n");

		sb.append("signEncSelFiles = ");
		// Same rendering as signSelFiles; this is the last group and no newline follows it, so the
		// result does not end in a line break.
		if( signEncSelFiles == null )
		{
			sb.append(signEncSelFiles);
		}
		else
		{
			for( int i = 0; i < signEncSelFiles.length; i++ )
			{
				if( i != 0 ) sb.append(", ");
				sb.append(signEncSelFiles[i].getName());
			}
		}
		
		return sb.toString();
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
	
	public IProfileParams getProfileParams()
	{
		return profileParams;
	}

	/**
	 * The params object is kept as given; this class never inspects it, only prints it through its
	 * toString.
	 */
	public void setProfileParams(IProfileParams profileParams)
	{
		this.profileParams = profileParams;
	}

	public X509Certificate getRecipient()
	{
		return recipient;
	}
	
	public void setRecipient(X509Certificate recipient)
	{
		this.recipient = recipient;
	}
	
	public String getReqEmail()
	{
		return reqEmail;
	}

	public void setReqEmail(String reqEmail)
	{
		this.reqEmail = reqEmail;
	}
	
	public String getReqOrgId()
	{
		return reqOrgId;
	}

	public void setReqOrgId(String reqOrgId)
	{
		this.reqOrgId = reqOrgId;
	}

	public String getReqICExt()
	{
		return reqICExt;
	}

	public void setReqICExt(String reqICExt)
	{
		this.reqICExt = reqICExt;
	}

	public String getReqName()
	{
		return reqName;
	}

	public void setReqName(String reqName)
	{
		this.reqName = reqName;
	}

	public String getReqOrg()
	{
		return reqOrg;
	}

	public void setReqOrg(String reqOrg)
	{
		this.reqOrg = reqOrg;
	}

	public String getReqOrgUnit()
	{
		return reqOrgUnit;
	}

	public void setHashAlg(HashAlg hashAlg)
	{
		this.hashAlg = hashAlg;
	}

	public void setReqKeylen(ReqKeylen reqKeylen)
	{
		this.reqKeylen = reqKeylen;
	}

	public HashAlg getHashAlg()
	{
		return hashAlg;
	}
	
	public ReqKeylen getReqKeylen()
	{
		return reqKeylen;
	}

	public void setReqOrgUnit(String reqOrgUnit)
	{
		this.reqOrgUnit = reqOrgUnit;
	}

	public KeyStore getSender()
	{
		return sender;
	}

	/**
	 * Keeps the caller's KeyStore reference; entries added to or removed from that KeyStore later
	 * are seen through getSender and toString.
	 */
	public void setSender(KeyStore sender)
	{
		this.sender = sender;
	}
	
	public IssuerAndSerialNumber getSenderIASN()
	{
		return senderIASN;
	}

	/**
	 * senderIASN and senderPubKey are stored independently of sender; nothing here keeps them
	 * consistent with the KeyStore's contents.
	 */
	public void setSenderIASN(IssuerAndSerialNumber senderIASN)
	{
		this.senderIASN = senderIASN;
	}
	
	public PublicKey getSenderPubKey()
	{
		return senderPubKey;
	}

	public void setSenderPubKey(PublicKey senderPubKey)
	{
		this.senderPubKey = senderPubKey;
	}

	public void setUseOldCRL(boolean useOldCRL)
	{
		this.useOldCRL = useOldCRL;
	}
	
	public void setVerifyTimeType(VerifyTimeType verifyTimeType)
	{
		this.verifyTimeType = verifyTimeType;
	}
	
	/**
	 * Reads the primitive flag, false unless setUseOldCRL(true) was called.
	 */
	public boolean getUseOldCRL()
	{
		return useOldCRL;
	}
	
	public VerifyTimeType getVerifyTimeType()
	{
		return verifyTimeType;
	}

	public void setSignEncWorkDir(String dir)
	{
		this.signEncWorkDir = dir;
	}

	public void setSignWorkDir(String dir)
	{
		this.signWorkDir = dir;
	}

	public String getSignEncWorkDir()
	{
		return signEncWorkDir;
	}

	public String getSignWorkDir()
	{
		return signWorkDir;
	}

	public void setSignEncOutFile(String fn)
	{
		this.signEncOutFile = fn;
	}

	/**
	 * The array itself is stored, not a copy; replacing an element in the caller's array changes
	 * what getSignEncSelFiles and toString see.
	 */
	public void setSignEncSelFiles(File[] fs)
	{
		this.signEncSelFiles = fs;
	}

	public void setSignEncSelMask(String m)
	{
		this.signEncSelMask = m;
	}

	public void setSignOutFile(String fn)
	{
		this.signOutFile = fn;
	}

	/**
	 * Same sharing rule as setSignEncSelFiles: later writes to the caller's array show through
	 * this profile.
	 */
	public void setSignSelFiles(File[] fs)
	{
		this.signSelFiles = fs;
	}

	public void setSignSelMask(String m)
	{
		this.signSelMask = m;
	}

	public String getSignEncOutFile()
	{
		return signEncOutFile;
	}

	public File[] getSignEncSelFiles()
	{
		return signEncSelFiles;
	}

	public String getSignEncSelMask()
	{
		return signEncSelMask;
	}

	public String getSignOutFile()
	{
		return signOutFile;
	}

	public File[] getSignSelFiles()
	{
		return signSelFiles;
	}

	public String getSignSelMask()
	{
		return signSelMask;
	}

	/**
	 * parentName is only stored and printed by this class; nothing here ties it to name.
	 */
	public void setParentName(String parentName)
	{
		this.parentName = parentName;
	}

	public String getParentName()
	{
		return parentName;
	}

	public void setRequestID(String id)
	{
		this.requestID = id;
	}
	
	public String getRequestID()
	{
		return requestID;
	}
}
