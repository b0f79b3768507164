package com.landicorp.android.eptapi.algorithm;

/**
 * 算法类（与设备相关部分）<br>
 */
public class Algorithm {

	/**
	 * Only static calls are offered; no instance is ever created.
	 */
	private Algorithm() {
	}
	
	// ===============通用模块=========================//
	
	// --获取随机数模块-----------------------------//
	
	/**
	 * 获取随机数<br>
	 * @param nBytes 需要多少bytes
	 * @param pbOutData 随机数结果
	 * @return 底层返回值
	 */
	public static int getRandom(int nBytes, byte[] pbOutData){
		// Every method here forwards unchanged to IAlgorithm. Output arrays come from the caller
		// and nothing is checked on this side, so the required sizes and the meaning of the return
		// value are set by the native code.
		return IAlgorithm.getRandom(nBytes, pbOutData);
	}
	
	// --对称算法模块-------------------------------//

	public static final long EM_alg_TDESENCRYPT = 0;		// 加密
	public static final long EM_alg_TDESDECRYPT = 1;		// 解密

	/**
	 * Direction and block mode are separate bit fields ORed into alg. For example, TDESDECRYPT |
	 * TDESTCBCMODE gives 0x101. A direction alone selects ECB, because ECB is 0.
	 */
	public static final long EM_alg_TDESTECBMODE = 0;		// ECB算法模式
	public static final long EM_alg_TDESTCBCMODE = 0x100;	// CBC算法模式
	public static final long EM_alg_TDESDEFAULTMODE = EM_alg_TDESTECBMODE;
	/**
	 * 3DES算法<br>
	 * @param alg 算法参数，参考EM_alg_开头
	 * @param pbKey 密钥
	 * @param pbInData 输入数据
	 * @param pbOutData 结果输出
	 * @return 底层返回值
	 */
	public static int TDES(long alg, byte[] pbKey, byte[] pbInData, byte[] pbOutData){
		return IAlgorithm.TDES(alg, pbKey, pbInData, pbOutData);
	}
	
	
	
	// --MAC算法模块-------------------------------//
	public static final long EM_alg_MACALGORITHM1 = 0;
	public static final long EM_alg_MACALGORITHM2 = 1;
	public static final long EM_alg_MACALGORITHM3 = 2;
	public static final long EM_alg_MACALGORITHM4 = 3;
	public static final long EM_alg_MACALGORITHM5 = 4;
	public static final long EM_alg_MACALGORITHM6 = 5;
	/**
	 * The algorithm number sits in the low bits and the pad mode at 0x100 steps. For example,
	 * MACALGORITHM3 | MACPADMODE2 gives 0x102. An algorithm alone gets pad mode 1, which is 0.
	 */
	public static final long EM_alg_MACALGORITHMDEFAULT = EM_alg_MACALGORITHM3;

	public static final long EM_alg_MACPADMODE1 = 0;
	public static final long EM_alg_MACPADMODE2 = 0x100;
	public static final long EM_alg_MACPADMODE3 = 0x200;
	public static final long EM_alg_MACPADMODEDEFAULT = EM_alg_MACPADMODE1;

	/**
	 * 计算MAC
	 * @param alg 算法参数
	 * @param pbKey 密钥
	 * @param pbInData 输入数据
	 * @param pbOutData 输出数据
	 * @return 底层返回值
	 */
	public static int calcMAC(long alg, byte[] pbKey, byte[] pbInData, byte[] pbOutData){
		return IAlgorithm.calcMAC(alg, pbKey, pbInData, pbOutData);
	}

	// --AES算法-----------------------------------//
	public static final long EM_alg_AES_ENCRYPT = 0;//加密
	public static final long EM_alg_AES_DECRYPT = 1;//解密

	/**
	 * These are combined with the AES direction bit the same way. For example, AES_DECRYPT |
	 * AES_CBCMODE gives 0x101.
	 */
	public static final long EM_alg_AES_ECBMODE = 0;
	public static final long EM_alg_AES_CBCMODE = 0x100;//CBC算法
	public static final long EM_alg_AES_MACMODE = 0x200;

	/**
	 * AES算法
	 * @param alg 算法参数，参考EM_alg_AES_开头
	 * @param pbKey 密钥
	 * @param pbInData 输入数据
	 * @param pbOutData 输出数据
	 * @return 底层返回值
	 */
	public static int AES(long alg, byte[] pbKey, byte[] pbInData, byte[] pbOutData) {
		return IAlgorithm.AES(alg, pbKey, pbInData, pbOutData);
	}

	// --RSA算法模块-------------------------------//
	/**MAX RSA 公钥模数位数*/
	public static final int EM_MAX_RSA_MODULUS_BITS = 2048;
	/**MAX RSA 公钥模数字节长度*/
	public static final int EM_MAX_RSA_MODULUS_LEN = ((EM_MAX_RSA_MODULUS_BITS + 7) / 8);
	/**MAX RSA 私钥模数位数*/
	public static final int EM_MAX_RSA_PRIME_BITS = (EM_MAX_RSA_MODULUS_BITS / 2);
	/**MAX RSA 私钥模数字节长度*/
	public static final int EM_MAX_RSA_PRIME_LEN  = ((EM_MAX_RSA_PRIME_BITS + 7) / 8);
	/** MIN RSA 模数位数*/
	public static final int EM_MIN_RSA_MODULUS_BITS = 508;
	/** RSA exponent = 3*/
	public static final int EM_RSA_EXP_3 = 3;
	/** RSA exponent = 65537*/
	public static final int EM_RSA_EXP_10001 = 65537;
	/**
	 * 公钥运算<br>
	 * @param key 公钥
	 * @param pIn 输入数据
	 * @param pOut 输出数据
	 * @return 底层返回值
	 */
	public static int RSAPublicCalc(RSAPublicKey key, byte[] pIn, byte[] pOut){
		return IAlgorithm.RSAPublicCalc(key, pIn, pOut);
	}

	/**
	 * 私钥运算<br>
	 * @param key 私钥
	 * @param pIn 输入数据
	 * @param pOut 输出数据
	 * @return 底层返回值
	 */
	public static int RSAPrivateCalc(RSAPrivateKey key, byte[] pIn, byte[] pOut){
		return IAlgorithm.RSAPrivateCalc(key, pIn, pOut);
	}

	/**
	 * 生成RSA密钥<br>
	 * @param bits 模数位数
	 * @param uiExp 公钥指数
	 * @param out RSA密钥
	 * @return 底层返回值
	 */
	public static int generateRSAKey(int bits, int uiExp, RSAPrivateKey out){
		// out should come from the RSAPrivateKey constructor, so that its buffers are already
		// allocated at maximum size.
		return IAlgorithm.generateRSAKey(bits, uiExp, out);
	}


	// --HASH算法模块-------------------------------//
	
	/**
	 * 计算SHA1<br>
	 * @param pucText 输入数据
	 * @param pucMdig 输出数据
	 * @return 底层返回值
	 */
	public static int SHA1(byte[] pucText, byte[] pucMdig){
		// A SHA-1 digest is 20 bytes, so pucMdig needs at least that much room.
		return IAlgorithm.SHA1(pucText, pucMdig);
	}

	/**
	 * 计算SHA256<br>
	 * @param pucText 输入数据
	 * @param pucMdig 输出数据
	 * @return 底层返回值
	 */
	public static int SHA256(byte[] pucText, byte[] pucMdig){
		// A SHA-256 digest is 32 bytes.
		return IAlgorithm.SHA256(pucText, pucMdig);
	}
	
	/**
	 * 计算SHA512<br>
	 * @param pucText 输入数据
	 * @param pucMdig 输出数据
	 * @return 底层返回值
	 */
	public static int SHA512(byte[] pucText, byte[] pucMdig){
		// A SHA-512 digest is 64 bytes.
		return IAlgorithm.SHA512(pucText, pucMdig);
	}

}
